package cn.obdevik.backup.executor;

public interface BackupExecutor {
    /**
     * 备份
     * @param path 备份文件路径
     */
    void backup(StringBuilder path);
}
