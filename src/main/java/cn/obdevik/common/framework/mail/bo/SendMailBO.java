/*
 * Describes one outgoing mail, which MailExecutor.sendMail reads field by field; nothing is
 * validated here.
 */
package cn.obdevik.common.framework.mail.bo;

import java.util.List;

/**
 * 待发送的邮件
 */
public class SendMailBO {
    /** 收件人 */
    private String to;
    private String subject;
    /** true 为纯文本邮件，false 为可带附件的 MIME 邮件 */
    private boolean simple;
    /**
     * Set as plain text in both modes, not as HTML.
     */
    private String content;
    /**
     * Read only when simple is false, and then iterated directly: an empty list sends no
     * attachment, and a null list throws NullPointerException.
     */
    private List<Attachment> attachment;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isSimple() {
        return simple;
    }

    public void setSimple(boolean simple) {
        this.simple = simple;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Attachment> getAttachment() {
        return attachment;
    }

    public void setAttachment(List<Attachment> attachment) {
        this.attachment = attachment;
    }
}
