/*
 * Builds a git repository of three commits by running the git command line in the given directory,
 * so git must be on the PATH. The constructor writes the sources, commits them and keeps each
 * commit's SHA; args writes a matching YAML config and returns the command line for the
 * first-to-second diff. run executes ClassCheckMain through picocli with System.out redirected
 * into a buffer, and section cuts one class's report out of that text. Each test class builds one
 * instance in @BeforeAll and shares it.
 */
package com.zalrobex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine;

/**
 * A temporary git repository of small Spring-style sources, and a way to run the tool on it.
 */
final class TestRepo {

    /**
     * Each path handed to write, git mv, git rm and the config is relative to the repository root
     * with this prefix.
     */
    static final String DIR = "src/main/java/com/example/";

    final Path root;
    final String oldSha;
    final String newSha;
    final String thirdSha;

    /**
     * First commit to second: UserDto retypes, adds and drops fields, UserVo gains one, OrderDto
     * is renamed by git to PurchaseDto, ItemVo's class is renamed in its own file, CartDto is
     * deleted beside a new BasketDto, and legacy/AddressDto is deleted. The third commit only
     * adds an unpaired Dto.
     */
    TestRepo(Path root) throws Exception {
        this.root = root;
        // -q keeps git's own messages out of the returned output.
        git("init", "-q", ".");
        write("model/UserDto.java", "public class UserDto {\n"
                + "    @Schema(description = \"名称\")\n    private String name;\n"
                + "    @ApiModelProperty(\"年龄\")\n    private Integer age;\n"
                + "    /** 旧字段 */\n    private String old;\n"
                + "    public UserEntity convert() { return null; }\n}\n");
        write("model/UserVo.java", "public class UserVo {\n    private String name;\n}\n");
        write("model/OrderDto.java", "public class OrderDto {\n    private String orderNo;\n"
                + "    private Long amount;\n    private String buyer;\n    private String seller;\n}\n");
        write("model/ItemVo.java", "public class ItemVo {\n    private String id;\n}\n");
        write("model/CartDto.java", "public class CartDto {\n    private String cartId;\n}\n");
        write("legacy/AddressDto.java", "public class AddressDto {\n    private String city;\n}\n");
        // Three endpoints under /user: save takes UserDto and returns UserVo, list returns a list
        // of UserVo, and both is mapped to GET and POST.
        write("controller/UserController.java", "@RestController\n@RequestMapping(\"/user\")\n"
                + "public class UserController {\n"
                + "    @PostMapping(\"/save\")\n"
                + "    public ActionResult<UserVo> save(@RequestBody UserDto dto) { return null; }\n"
                + "    @GetMapping(\"list\")\n"
                + "    public ActionResult<List<UserVo>> list() { return null; }\n"
                + "    @RequestMapping(value = \"/both\", method = {RequestMethod.GET, RequestMethod.POST})\n"
                + "    public void both() { }\n}\n");
        // The client's path "/api/" and the interface's mapping "remote" are meant to join into
        // /api/remote.
        write("api/UserApi.java", "@FeignClient(name = \"user\", path = \"/api/\")\n"
                + "@RequestMapping(\"remote\")\npublic interface UserApi {\n"
                + "    @PostMapping(\"/query\")\n    PageListVO<UserVo> query(@RequestBody UserDto dto);\n}\n");
        // The copyProperties(dto, entity) call is where the conversion scan finds OrderEntity for
        // UserDto.
        write("service/UserService.java", "public class UserService {\n    void save(UserDto dto) {\n"
                + "        OrderEntity entity = new OrderEntity();\n"
                + "        BeanUtils.copyProperties(dto, entity);\n    }\n}\n");
        // Files that do not parse, which the scans pass over.
        write("controller/Broken.java", "public class Broken {\n");
        write("service/Broken.java", "public class Broken {\n");
        oldSha = commit();

        write("model/UserDto.java", "public class UserDto {\n"
                + "    @Schema(description = \"名称\")\n    private String name;\n"
                + "    @ApiModelProperty(\"年龄\")\n    private Long age;\n"
                + "    @Schema(description = \"新字段\")\n    private String added;\n"
                + "    public UserEntity convert() { return null; }\n}\n");
        write("model/UserVo.java", "public class UserVo {\n    private String name;\n    private String nick;\n}\n");
        // git mv records the move in the index; the file is then rewritten so the class name
        // matches, its fields unchanged.
        git("mv", DIR + "model/OrderDto.java", DIR + "model/PurchaseDto.java");
        write("model/PurchaseDto.java", "public class PurchaseDto {\n    private String orderNo;\n"
                + "    private Long amount;\n    private String buyer;\n    private String seller;\n}\n");
        // Same path, new class name, so this rename can only be seen inside the file.
        write("model/ItemVo.java", "public class ItemViewVo {\n    private String id;\n}\n");
        // git rm removes both files from the index and from the working tree.
        git("rm", "-q", DIR + "model/CartDto.java", DIR + "legacy/AddressDto.java");
        // The annotations, final modifier, interface and qualified field type make BasketDto share
        // nothing with CartDto.
        write("model/BasketDto.java", "@Data\n@Builder\npublic final class BasketDto implements Serializable {\n"
                + "    protected java.math.BigDecimal total;\n}\n");
        newSha = commit();

        write("model/NewDto.java", "public class NewDto {\n    private String id;\n}\n");
        thirdSha = commit();
    }

    void write(String relative, String content) throws IOException {
        // Existing files are overwritten; missing directories are made first.
        Path file = root.resolve(DIR + relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private String commit() throws Exception {
        // -A also stages the deletions, not just new and changed files.
        git("add", "-A");
        // The identity is set per command with -c, so the commit works without any git user
        // configuration on the machine.
        git("-c", "user.name=test", "-c", "user.email=test@example.com", "commit", "-q", "-m", "c");
        // rev-parse prints the SHA with a trailing newline, hence the trim.
        return git("rev-parse", "HEAD").trim();
    }

    private String git(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        // Standard error is merged into the same stream, so the thrown message carries git's error
        // text.
        Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot leave git blocked while this
        // thread waits.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + out);
        }
        return out;
    }

    /**
     * Writes a config that scans this repo's controller, Feign and service directories, and
     * returns the arguments that run the tool on it from the first commit to the second.
     */
    String[] args(boolean conversion, String wecom) throws IOException {
        // A new file per call, in the directory above the repository, so runs with different
        // settings do not share a config and the working tree is left as it is.
        Path file = Files.createTempFile(root.getParent(), "class-check", ".yml");
        // The wecom argument is pasted in as a YAML flow mapping, such as {enabled: false}.
        Files.writeString(file, "class_check:\n  dto_entity_conversion: {enabled: " + conversion + "}\n"
                + "  endpoint_scan:\n    controllers: [" + DIR + "controller]\n"
                + "    feign_apis: [" + DIR + "api]\n"
                + "  conversion_scan: [" + DIR + "service]\nwecom: " + wecom + "\n");
        // Tests rely on the positions here: index 5 is the old SHA and 7 the new one.
        return new String[] {"--config", file.toString(), "--repo-root", root.toString(),
            "--old-sha", oldSha, "--new-sha", newSha, "--modifier", "张三", "--modify-time", "2026-12-12 10:00"};
    }

    /** Runs the tool through picocli and returns what it printed, with picocli's error output. */
    static Result run(String... args) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush, so nothing stays buffered when the bytes are decoded below.
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        int code;
        try {
            CommandLine cmd = new CommandLine(new ClassCheckMain());
            // picocli's error output goes to the same buffer, so usage errors appear in the
            // returned text.
            cmd.setErr(new PrintWriter(capture, true));
            code = cmd.execute(args);
        } finally {
            // System.out is put back even if execute throws, so later tests print normally.
            System.setOut(out);
        }
        // Decoded as UTF-8 to match the PrintStream, which keeps the Chinese text intact.
        return new Result(code, buffer.toString(StandardCharsets.UTF_8));
    }

    /** The text that a logged run printed for one report, between its two ========== lines. */
    static String section(String output, String className) {
        // Report headers end in "]: ClassName ==========", so the match starts after the [i/n]
        // counter.
        int start = output.indexOf("]: " + className + " ==========");
        if (start < 0) {
            // An AssertionError fails the calling test and shows the whole output.
            throw new AssertionError("no report for " + className + " in:\n" + output);
        }
        // The slice runs to the first end marker after the header, without that marker.
        return output.substring(start, output.indexOf("========== 结束 ==========", start));
    }

    record Result(int code, String output) {
    }
}
