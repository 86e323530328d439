/*
 * Checks the building blocks of the tool directly: the endpoint parser, wrapper peeling of type
 * names, git change pairing, config defaults and the order in which field labels are chosen. A
 * single TestRepo built in setUp serves the endpoint and git tests. The peeling and label tests
 * parse inline source text, and the config test reads a temporary empty YAML file.
 */
package com.zalrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.javaparser.StaticJavaParser;
import com.zalrobex.config.AppConfig;
import com.zalrobex.git.GitChangeScanner;
import com.zalrobex.model.ApiEndpoint;
import com.zalrobex.model.ChangedClassFile;
import com.zalrobex.model.FieldInfo;
import com.zalrobex.parser.ClassFieldParser;
import com.zalrobex.parser.EndpointParser;
import com.zalrobex.parser.TypeNameUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on: parsing, peeling, pairing and config defaults.
 */
class RulesTest {

    @TempDir
    static Path temp;

    static TestRepo repo;

    @BeforeAll
    static void setUp() throws Exception {
        repo = new TestRepo(Files.createDirectory(temp.resolve("repo")));
    }

    @Test
    void endpointPathsJoinAndRequestMappingMethodsSplit() throws Exception {
        // Each endpoint comes back in declaration order, and a @RequestMapping with two methods
        // gives one endpoint per method, GET then POST; "list" without a leading slash still joins
        // as /user/list.
        EndpointParser parser = new EndpointParser();
        Path dir = repo.root.resolve(TestRepo.DIR);
        // The unparsable controller/Broken.java sits in this directory, so the scan must skip it
        // and still return the four endpoints.
        List<String> controller = parser.scanControllerDirectory(dir.resolve("controller"), "ctl/").stream()
                .map(ApiEndpoint::endpointKey).collect(Collectors.toList());
        assertEquals(List.of("POST /user/save", "GET /user/list", "GET /user/both", "POST /user/both"), controller);
        // The prefix "api" shows up in the endpoint's source file as api/UserApi.java.
        List<ApiEndpoint> feign = parser.scanFeignDirectory(dir.resolve("api"), "api");
        assertEquals(1, feign.size());
        // FeignClient path "/api/" before the interface's RequestMapping "remote".
        assertEquals("POST /api/remote/query", feign.get(0).endpointKey());
        assertEquals("api/UserApi.java", feign.get(0).getSourceFile());
        // Only the @RequestBody type counts as a parameter type; the PageListVO<UserVo> return
        // type does not.
        assertEquals(Set.of("UserDto"), feign.get(0).getParamTypes());
        // Controllers are not read as Feign clients, nor Feign interfaces as controllers.
        assertTrue(parser.scanFeignDirectory(dir.resolve("controller"), "").isEmpty());
        assertTrue(parser.scanControllerDirectory(dir.resolve("api"), "").isEmpty());
    }

    @Test
    void typeNamesPeelThroughWrappersOnly() {
        // ActionResult and PageListVO are peeled and the package qualifier is dropped; Map is not
        // a wrapper, so the second case stops at Map once List is peeled; a bare List with no type
        // arguments stays List.
        assertEquals(Set.of("UserVo"), peel("ActionResult<PageListVO<com.example.UserVo>>"));
        assertEquals(Set.of("Map"), peel("List<Map<String,UserVo>>"));
        assertEquals(Set.of("List"), peel("List"));
    }

    private static Set<String> peel(String type) {
        // Parses the text as a JavaParser Type before peeling.
        return TypeNameUtils.peelDirectTypeNames(StaticJavaParser.parseType(type));
    }

    @Test
    void gitScannerPairsDeletionWithAdditionInTheSameDirectory() throws Exception {
        GitChangeScanner scanner = new GitChangeScanner(repo.root);
        // Runs real git between the first and second commits of the shared repository.
        List<ChangedClassFile> files = scanner.scanChangedClasses(repo.oldSha, repo.newSha);
        // CartDto and BasketDto have no field in common, so this pairing comes from the scanner's
        // rule of a deletion and an addition in the same model directory, not from their contents.
        ChangedClassFile paired = files.stream().filter(f -> f.getClassName().equals("BasketDto")).findFirst().orElseThrow();
        assertEquals(ChangedClassFile.ChangeStatus.RENAMED, paired.getStatus());
        assertEquals("CartDto", paired.getOldClassName());
        assertEquals(TestRepo.DIR + "model/CartDto.java", paired.pathForOldCommit());
        // The deletion in another directory stays unpaired and comes last.
        ChangedClassFile last = files.get(files.size() - 1);
        assertEquals(ChangedClassFile.ChangeStatus.DELETED, last.getStatus());
        assertEquals("AddressDto", last.getClassName());
        // An addition with no deletion beside it is not reported.
        assertTrue(scanner.scanChangedClasses(repo.newSha, repo.thirdSha).isEmpty());
    }

    @Test
    void emptyConfigKeepsDefaults() throws Exception {
        // An empty YAML file: every flag stays true, the webhook URL is the empty string and each
        // scan directory list is empty.
        AppConfig config = AppConfig.load(Files.writeString(temp.resolve("empty.yml"), ""));
        assertTrue(config.isEnabled() && config.isDtoEntityConversionEnabled());
        assertTrue(config.isWecomEnabled() && config.isOnlyOnChange());
        assertEquals("", config.getWecomWebhookUrl());
        assertTrue(config.getControllerScanDirs().isEmpty() && config.getFeignScanDirs().isEmpty()
                && config.getConversionScanDirs().isEmpty() && config.getModelDirs().isEmpty());
    }

    @Test
    void fieldLabelPrefersSchemaThenApiModelPropertyThenJavadoc() {
        // The first two fields carry both annotations in opposite order and both yield the @Schema
        // text, so position does not decide the label; an empty @Schema description falls through
        // to @ApiModelProperty, and Javadoc is used only when neither annotation is there.
        List<FieldInfo> fields = new ClassFieldParser().parseFields("class LabelDto {\n"
                + "    @ApiModelProperty(\"旧说明\") @Schema(description = \"新说明\") String apiFirst;\n"
                + "    @Schema(description = \"新说明\") @ApiModelProperty(\"旧说明\") String schemaFirst;\n"
                + "    /** 文档 */ @Schema(description = \"\") @ApiModelProperty(value = \"旧说明\") String emptySchema;\n"
                + "    /** 文档 */ String javadocOnly;\n}\n", "LabelDto");
        assertEquals(List.of("新说明", "新说明", "旧说明", "文档"),
                fields.stream().map(FieldInfo::getDescription).collect(Collectors.toList()));
    }
}
