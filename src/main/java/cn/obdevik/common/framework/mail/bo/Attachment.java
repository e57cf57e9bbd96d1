/*
 * Pairs a file on disk with the name under which MailExecutor attaches it to a mail.
 */
package cn.obdevik.common.framework.mail.bo;

import java.io.File;

/**
 * 邮件附件
 */
public class Attachment {
    /** 附件名 */
    private String name;
    /** 附件文件 */
    private File file;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
