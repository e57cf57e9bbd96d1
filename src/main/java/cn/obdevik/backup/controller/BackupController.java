/*
 * Exposes HTTP endpoints under admin/backup and hands each request straight to BackupService. They
 * cover an immediate backup with caller-supplied connection parameters, a test backup that takes
 * no parameters, and two ways to schedule a recurring backup: by hour and minute, or by cron
 * expression. Every endpoint returns a plain success result once the service call returns.
 * Exceptions thrown by the service propagate out of the handler instead.
 */
package cn.obdevik.backup.controller;

import cn.obdevik.backup.executor.DatabaseParam;
import cn.obdevik.backup.service.BackupService;
import cn.obdevik.common.vo.RequestResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 备份控制器
 * 提供手动备份、测试备份以及定时备份的 HTTP 接口
 */
@RestController
@RequestMapping("admin/backup")
@CrossOrigin
@Api(tags = "\u93c1\u7248\u5d41\u6434\u64b3\ue62c\u6d60\ufffd")
public class BackupController {
    private final static Logger log = LoggerFactory.getLogger(BackupController.class);
    @Resource
    private BackupService backupService;

    /**
     * 用户手动备份数据库
     * @param param 数据库连接参数
     * @return 执行结果
     */
    @PostMapping("")
    @ApiOperation("\u6fb6\u56e6\u5524\u93c1\u7248\u5d41\u6434\u64b4\u6783\u6d60\ufffd")
    public RequestResult backup(DatabaseParam param) {
        // DatabaseParam has no @RequestBody, so Spring binds its fields from query or form
        // parameters. Success is reported only after the service call finishes without throwing.
        backupService.backup(param);
        return RequestResult.success();
    }

    /**
     * 测试手动备份数据库
     * @return 执行结果
     */
    @GetMapping("")
    @ApiOperation("\u5a34\u5b2d\u762f\u6fb6\u56e6\u5524\u93c1\u7248\u5d41\u6434\u64b4\u6783\u6d60\ufffd")
    public RequestResult testBackup(){
        // Takes no input at all, so whatever database and target this uses comes entirely from the
        // service.
        backupService.backupTest();
        return RequestResult.success();
    }

    /**
     * 定时备份数据库（指定时分）
     * @param param 数据库参数
     * @param hour 时
     * @param minute 分
     * @return 执行结果
     */
    @PostMapping("dayTiming")
    @ApiOperation("\u59e3\u5fd4\u68e9\u7039\u6c2d\u6902\u6fb6\u56e6\u5524\u93c1\u7248\u5d41\u6434\u64b4\u6783\u6d60\ufffd")
    public RequestResult timing(DatabaseParam param, @ApiParam("\u93c3\ufffd")int hour,@ApiParam("\u9352\ufffd")int minute){
        // hour and minute are primitive ints, so Spring rejects a request that omits either one.
        // No range check happens here before the values reach the service.
        backupService.scheduleTaskAtSpecificTime(param,hour,minute);
        return RequestResult.success();
    }

    /**
     * 定时备份数据库（使用 Cron 表达式）
     * @param param 数据库参数
     * @param cron Cron 表达式
     * @return 执行结果
     */
    @PostMapping("timing")
    @ApiOperation("\u59e3\u5fd4\u68e9\u7039\u6c2d\u6902\u6fb6\u56e6\u5524\u93c1\u7248\u5d41\u6434\u64b4\u6783\u6d60\ufffd")
    public RequestResult timing(DatabaseParam param, @ApiParam("Cron \u741b\u3128\u63ea\u5bee\ufffd")String cron){
        // This shares its Java name with the method above, but the two are separate endpoints,
        // timing and dayTiming. The cron string is passed on as received.
        backupService.scheduleTaskAtSpecificTime(param,cron);
        return RequestResult.success();
    }

}
