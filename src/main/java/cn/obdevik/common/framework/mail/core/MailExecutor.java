/*
 * Turns a SendMailBO into a MimeMessage and sends it through the injected JavaMailSender.
 * MimeMessageHelper fills the sender, recipient, subject, text and any attachments before the
 * single send call. A checked MessagingException from building the message is rethrown as a
 * RuntimeException, so callers declare nothing.
 */
package cn.obdevik.common.framework.mail.core;

import cn.obdevik.common.framework.mail.bo.Attachment;
import cn.obdevik.common.framework.mail.bo.SendMailBO;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.boot.autoconfigure.mail.MailProperties;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * 邮件发送器
 * 通过 spring.mail 配置的 JavaMailSender 发送邮件，发件人为 spring.mail.username
 */
@Component
public class MailExecutor {
    @Resource
    private JavaMailSender javaMailSender;
    @Resource
    private MailProperties mailProperties;

    public void sendMail(SendMailBO sendMailBO) {
        try {
            MimeMessage message = javaMailSender.createMimeMessage();
            // 非纯文本邮件使用 multipart，以便携带附件
            MimeMessageHelper helper = new MimeMessageHelper(message, !sendMailBO.isSimple(), "UTF-8");
            helper.setFrom(mailProperties.getUsername());
            helper.setTo(sendMailBO.getTo());
            helper.setSubject(sendMailBO.getSubject());
            helper.setText(sendMailBO.getContent());
            if (!sendMailBO.isSimple()) {
                // Each file is attached under its Attachment name, which the recipient sees as the
                // file name and which need not match the name on disk.
                for (Attachment attachment : sendMailBO.getAttachment()) {
                    helper.addAttachment(attachment.getName(), attachment.getFile());
                }
            }
            javaMailSender.send(message);
        } catch (MessagingException e) {
            // Failures inside send come from Spring as unchecked MailException and pass through
            // unwrapped; only errors while building the message reach this catch.
            throw new RuntimeException(e);
        }
    }
}
