/*
 * Boots the backup service with Spring Boot, which component-scans cn.obdevik and every package
 * beneath it.
 */
package cn.obdevik;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 备份服务启动类
 * 扫描 cn.obdevik.backup 与 cn.obdevik.common
 */
@SpringBootApplication
public class BackupApplication {
    public static void main(String[] args) {
        SpringApplication.run(BackupApplication.class, args);
    }
}
