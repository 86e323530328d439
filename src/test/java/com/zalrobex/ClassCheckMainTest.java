/*
 * Runs the class-check command end to end through picocli on a TestRepo and checks the text it
 * prints, down to exact markdown fragments. setUp makes one logged run with conversion detection
 * on and WeCom off, and most tests slice their class's report out of that shared output with
 * TestRepo.section. Other tests start their own runs with another config, other SHAs or missing
 * options. Every test that reads `logged` depends on setUp having finished with exit code 0.
 */
package com.zalrobex;

import static com.zalrobex.TestRepo.section;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool's jobs, run through picocli on a temporary git repository.
 */
class ClassCheckMainTest {

    /**
     * Static, so JUnit makes a single directory for the whole class, shared by the repository and
     * every config file written during the tests.
     */
    @TempDir
    static Path temp;

    static TestRepo repo;

    /** The logged run (conversion on, WeCom off) that most jobs are read from. */
    static TestRepo.Result logged;

    @BeforeAll
    static void setUp() throws Exception {
        repo = new TestRepo(Files.createDirectory(temp.resolve("repo")));
        // The second argument is the wecom YAML block, so with WeCom disabled every report is
        // printed to stdout instead of posted.
        logged = TestRepo.run(repo.args(true, "{enabled: false}"));
        // The output is the failure message, so a failed setup shows what the tool printed.
        assertEquals(0, logged.code(), logged.output());
    }

    @Test
    void disabledCheckStopsBeforeGit() throws Exception {
        Path config = Files.writeString(temp.resolve("off.yml"), "class_check:\n  enabled: false\n");
        // "a" and "b" are not commits, and the repo root is the bare temp directory, not a git
        // repository; exit code 0 shows the disabled check returns before git is used.
        TestRepo.Result result = TestRepo.run("--config", config.toString(), "--repo-root", temp.toString(),
                "--old-sha", "a", "--new-sha", "b", "--modifier", "m", "--modify-time", "t");
        assertEquals(0, result.code());
        assertEquals("类变更检测已关闭（class_check.enabled=false）", result.output().trim());
    }

    /**
     * The expected count is 1 (save) + 1 (list) + 2 (both) + 1 (Feign query) = 5.
     */
    @Test
    void indexesControllerAndFeignEndpoints() {
        // save, list, both as GET and POST, and the Feign query; Broken.java is skipped.
        assertTrue(logged.output().contains("已索引接口数量: 5"), logged.output());
    }

    @Test
    void reportsAddedRemovedAndRetypedFieldsWithDescriptions() {
        String dto = section(logged.output(), "UserDto");
        // UserDto has three changes: added is new, old is gone and age goes from Integer to Long;
        // name is unchanged and not counted.
        assertTrue(dto.contains("共 3 项字段变更"), dto);
        assertTrue(dto.contains("[新增]</font> `added`\n> 说明:<font color=\"comment\">新字段"), dto);
        assertTrue(dto.contains("[删除]</font> `old`\n> 说明:<font color=\"comment\">旧字段"), dto);
        assertTrue(dto.contains("[修改]</font> `age`\n> 说明:<font color=\"comment\">年龄</font>\n"
                + "> 类型:<font color=\"warning\">Integer</font> → <font color=\"info\">Long"), dto);
    }

    @Test
    void reportsRenamedClassesWithoutFieldChanges() {
        // OrderDto was moved with git mv, while ItemVo keeps its file and only its class name
        // changes; both should read as a class rename with unchanged fields.
        String moved = section(logged.output(), "PurchaseDto");
        assertTrue(moved.contains("[类名变更]</font> <font color=\"comment\">OrderDto</font> → "
                + "<font color=\"info\">PurchaseDto"), moved);
        assertTrue(moved.contains("字段无变化"), moved);
        String inFile = section(logged.output(), "ItemViewVo");
        assertTrue(inFile.contains("ItemVo</font> → <font color=\"info\">ItemViewVo"), inFile);
        assertTrue(inFile.contains("字段无变化"), inFile);
    }

    @Test
    void reportsDeletedClass() {
        // legacy/AddressDto has no added file in its directory, so it stays a plain deletion.
        assertTrue(section(logged.output(), "AddressDto").contains("[已删除]"), logged.output());
    }

    @Test
    void listsRequestAndResponseEndpointsOfChangedClasses() {
        String dto = section(logged.output(), "UserDto");
        // UserDto is the @RequestBody of save and of the Feign query, and no endpoint returns it,
        // so there is no response section.
        assertTrue(dto.contains("### 影响 request 接口\n> <font color=\"info\">POST</font> `/user/save`\n"
                + "> <font color=\"info\">POST</font> `/api/remote/query`\n\n### 类转换影响"), dto);
        assertFalse(dto.contains("影响 response 接口"), dto);
        String vo = section(logged.output(), "UserVo");
        // UserVo is returned inside ActionResult, ActionResult<List<...>> and PageListVO, so the
        // wrappers must be peeled for all three endpoints to be listed.
        assertTrue(vo.contains("### 影响 response 接口\n> <font color=\"info\">POST</font> `/user/save`\n"
                + "> <font color=\"info\">GET</font> `/user/list`\n"
                + "> <font color=\"info\">POST</font> `/api/remote/query`\n\n"), vo);
    }

    @Test
    void listsConversionEntitiesOrSaysTheCheckIsOff() throws Exception {
        // OrderEntity comes from copyProperties(dto, entity) in UserService, past Broken.java.
        String dto = section(logged.output(), "UserDto");
        // UserEntity comes from the convert() method that UserDto declares, and it is listed
        // before OrderEntity.
        assertTrue(dto.contains("### 类转换影响\n> Entity:<font color=\"info\">UserEntity</font>\n"
                + "> Entity:<font color=\"info\">OrderEntity</font>\n"), dto);
        // A separate run with conversion detection off; the section should then say the check is
        // not enabled instead of listing entities.
        String off = TestRepo.run(repo.args(false, "{enabled: false}")).output();
        assertTrue(section(off, "UserDto").contains("### 类转换影响\n> <font color=\"comment\">未开启检测"), off);
    }

    @Test
    void logsEveryReportWhenWecomIsOff() {
        String out = logged.output();
        // Six reports: ItemViewVo, PurchaseDto, UserDto, UserVo, BasketDto and AddressDto, each
        // numbered i/6 in its header.
        assertTrue(out.contains("检测到需通知的类变更数量: 6"), out);
        for (int i = 1; i <= 6; i++) {
            assertTrue(out.contains("========== 类变更 [" + i + "/6]: "), out);
        }
        assertTrue(out.trim().endsWith("共 6 条类变更结果（未发送到企业微信）"), out);
    }

    @Test
    void previewsInsteadOfPostingToAPlaceholderWebhook() throws Exception {
        String out = TestRepo.run(repo.args(true, "{enabled: true, webhook_url: 'YOUR_WECOM_WEBHOOK'}")).output();
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // warning-plus-preview block, even one at the very end; one is expected per report.
        assertEquals(6, out.split("\\[警告] 未配置有效的企业微信 Webhook URL\n--- 通知预览 ---\n# 类变更通知", -1).length - 1, out);
        assertFalse(out.contains("已发送"), out);
    }

    @Test
    void exitsQuietlyWhenNoTrackedClassChanged() throws Exception {
        String[] args = repo.args(true, "{enabled: false}");
        // Indices 5 and 7 hold the old and new SHA in the array that TestRepo.args builds, so this
        // diffs the second commit against the third.
        args[5] = repo.newSha;
        args[7] = repo.thirdSha;
        TestRepo.Result result = TestRepo.run(args);
        assertEquals(0, result.code());
        // The third commit only adds the unpaired NewDto, which yields no report, so the tool
        // prints a count of 0 and exits with 0.
        assertTrue(result.output().contains("检测到需通知的类变更数量: 0\n无类变更，静默退出"), result.output());
    }

    @Test
    void missingRequiredOptionIsAUsageError() {
        // Only --config is given; picocli rejects the run before it starts, and because
        // TestRepo.run sends picocli's error writer into the captured stream, the usage text shows
        // up in the output.
        TestRepo.Result result = TestRepo.run("--config", "class-check.yml");
        assertNotEquals(0, result.code());
        assertTrue(result.output().contains("Missing required options"), result.output());
        assertTrue(result.output().contains("Usage: class-checker"), result.output());
    }
}
