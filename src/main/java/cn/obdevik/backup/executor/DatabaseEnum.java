/*
 * Maps a database type string to the BackupExecutor implementation that backs it up.
 * getExecutorByType scans the constants in order, and getClazz hands the chosen class to the
 * caller.
 */
package cn.obdevik.backup.executor;

import cn.obdevik.backup.executor.impl.MongoBackupExecutor;
import cn.obdevik.backup.executor.impl.MySQLBackupExecutor;

/**
 * 数据库类型与备份执行器的对应关系
 */
public enum DatabaseEnum {
    MYSQL("mysql", MySQLBackupExecutor.class),
    MONGODB("mongodb", MongoBackupExecutor.class);

    private final String type;
    private final Class<? extends BackupExecutor> clazz;

    DatabaseEnum(String type, Class<? extends BackupExecutor> clazz) {
        this.type = type;
        this.clazz = clazz;
    }

    /**
     * 按数据库类型查找
     * @param type 数据库类型
     * @return 对应的枚举，未知类型返回 null
     */
    public static DatabaseEnum getExecutorByType(String type) {
        for (DatabaseEnum databaseEnum : values()) {
            // Calls equals on the constant's own type, so the match is case-sensitive: null
            // matches nothing and "MySQL" gives null.
            if (databaseEnum.type.equals(type)) {
                return databaseEnum;
            }
        }
        return null;
    }

    public Class<? extends BackupExecutor> getClazz() {
        return clazz;
    }
}
