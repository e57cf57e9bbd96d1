/*
 * Null-safe blank test: null, "", " " and "\t" all count as blank.
 */
package cn.obdevik.common.util;

/**
 * 字符串工具类
 */
public class StringUtils {
    /**
     * 是否为 null、空串或只含空白字符
     */
    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }
}
