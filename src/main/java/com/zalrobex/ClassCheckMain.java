/*
 * Command-line entry point that checks the Vo/Dto/Entity/Model classes changed between two commits
 * and reports them. `call` loads the config and stops early if the check is disabled. It then
 * builds an index of API endpoints across the repository, which must exist before the analyzer
 * runs because the analyzer matches changed classes against it. Finally it either sends the
 * reports through the webhook notifier or only logs them, depending on config. Every normal path
 * returns exit code 0.
 */
package com.zalrobex;

import com.zalrobex.analyzer.ClassChangeAnalyzer;
import com.zalrobex.analyzer.EndpointIndexBuilder;
import com.zalrobex.config.AppConfig;
import com.zalrobex.git.GitChangeScanner;
import com.zalrobex.model.ApiEndpoint;
import com.zalrobex.model.ClassChangeReport;
import com.zalrobex.notify.WeComNotifier;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "class-checker", mixinStandardHelpOptions = true,
        description = "检测 Vo/Dto/Entity/Model 类变更并发送企业微信通知")
public class ClassCheckMain implements Callable<Integer> {

    @CommandLine.Option(names = "--config", required = true, description = "配置文件路径")
    private Path config;

    @CommandLine.Option(names = "--repo-root", required = true, description = "仓库根目录")
    private Path repoRoot;

    /**
     * The two SHAs bound the comparison: old sources are read at `oldSha` and new sources at
     * `newSha`.
     */
    @CommandLine.Option(names = "--old-sha", required = true, description = "旧提交 SHA")
    private String oldSha;

    @CommandLine.Option(names = "--new-sha", required = true, description = "新提交 SHA")
    private String newSha;

    /**
     * `modifier` and `modifyTime` are not used in the analysis; they are passed unchanged to the
     * notifier for the message text.
     */
    @CommandLine.Option(names = "--modifier", required = true, description = "修改人")
    private String modifier;

    @CommandLine.Option(names = "--modify-time", required = true, description = "修改时间")
    private String modifyTime;

    public static void main(String[] args) {
        // picocli fills the annotated option fields from `args` before calling `call`, and its
        // result becomes the process exit code. Picocli rejects a missing required option before
        // `call` runs.
        int exitCode = new CommandLine(new ClassCheckMain()).execute(args);
        System.exit(exitCode);
    }

    @Override
    public Integer call() throws Exception {
        AppConfig appConfig = AppConfig.load(config.toAbsolutePath());
        // A disabled config exits before any git or filesystem scanning happens.
        if (!appConfig.isEnabled()) {
            System.out.println("类变更检测已关闭（class_check.enabled=false）");
            return 0;
        }

        GitChangeScanner gitScanner = new GitChangeScanner(repoRoot.toAbsolutePath());
        EndpointIndexBuilder indexBuilder = new EndpointIndexBuilder();
        // The whole endpoint index is built up front, independent of which classes changed, and is
        // only read afterwards.
        Map<String, ApiEndpoint> endpointIndex = indexBuilder.buildIndex(repoRoot.toAbsolutePath(), appConfig);
        System.out.println("已索引接口数量: " + endpointIndex.size());

        ClassChangeAnalyzer analyzer = new ClassChangeAnalyzer(gitScanner);
        List<ClassChangeReport> reports = analyzer.analyze(
                repoRoot.toAbsolutePath(), appConfig, oldSha, newSha, endpointIndex);

        System.out.println("检测到需通知的类变更数量: " + reports.size());
        // An empty result always exits with 0; `onlyOnChange` only decides whether the silent-exit
        // message is printed.
        if (reports.isEmpty()) {
            if (appConfig.isOnlyOnChange()) {
                System.out.println("无类变更，静默退出");
            }
            return 0;
        }

        WeComNotifier notifier = new WeComNotifier();
        // Both branches receive the same reports, modifier and time; only the output target
        // differs.
        if (appConfig.isWecomEnabled()) {
            notifier.sendAll(appConfig.getWecomWebhookUrl(), reports, modifier, modifyTime);
        } else {
            notifier.logAll(reports, modifier, modifyTime);
        }
        return 0;
    }
}
