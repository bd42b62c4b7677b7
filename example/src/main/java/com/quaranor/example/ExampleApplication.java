/*
 * Starts a Spring Boot application that scans all packages under com.quaranor and declares two
 * @Job methods, each of which only logs the ReceiptDto it is given.
 */
package com.quaranor.example;

import com.quaranor.annotation.Job;
import com.quaranor.model.ReceiptDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.quaranor")
public class ExampleApplication {

    private final static Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The cron comes from the example.cron property rather than a fixed expression.
     */
    @Job(jobName = "demo", cron = "${example.cron}", parameter = "p0", content = "示例作业")
    public void demo(ReceiptDto receiptDto) {
        logger.info("示例作业demo收到任务：{}", receiptDto);
    }

    /**
     * Here the callback name differs from the job name, and the job asks for two shards.
     */
    @Job(jobName = "report", callback = "dailyReport", cron = "0 0 1 * * ?", shardingTotalCount = 2)
    public void report(ReceiptDto receiptDto) {
        logger.info("示例作业report收到任务：{}", receiptDto);
    }
}
