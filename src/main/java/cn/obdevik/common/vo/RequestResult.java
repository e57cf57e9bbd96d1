/*
 * Immutable response body with a code and a message. The constructor is private, so success(),
 * which gives code 200 and "success", is the only way to create one.
 */
package cn.obdevik.common.vo;

/**
 * 接口返回结果
 */
public class RequestResult {
    private final int code;
    private final String message;

    private RequestResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static RequestResult success() {
        return new RequestResult(200, "success");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
