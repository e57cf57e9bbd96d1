package cn.obdevik.backup.executor;

public interface BackupExecutor {
    /**
     * 备份
     * @param stringBuilder 备份文件路径
     */
    void backup(StringBuilder stringBuilder);
}
