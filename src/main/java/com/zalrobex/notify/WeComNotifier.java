/*
 * Turns each ClassChangeReport into a markdown message and posts it as JSON to a group-bot webhook
 * through OkHttp, or prints the same text to standard output when notification is off.
 * buildMarkdown puts together a header, the change details and the impact sections. Small helpers
 * wrap text in quote lines, font-colour tags and inline code, and they escape HTML-special
 * characters. The text is cut to a fixed length, then escaped into a JSON string by hand. One
 * client with ten-second timeouts serves all posts.
 */
package com.zalrobex.notify;

import com.zalrobex.model.ApiEndpoint;
import com.zalrobex.model.ClassChangeReport;
import com.zalrobex.model.FieldChange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WeComNotifier {

    /**
     * Cap in UTF-16 units on the built markdown. Longer text is cut to this length and a notice is
     * appended after it.
     */
    private static final int MAX_LENGTH = 3800;
    /**
     * Matches characters 0 to 31. jsonEscape applies it after handling newline and CR, so it
     * catches the remaining control characters, such as tab.
     */
    private static final Pattern CONTROL_CHARS = Pattern.compile("[\\x00-\\x1f]");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Posts one message per report in list order and returns how many were accepted. A failure is
     * not retried and does not stop the loop; for example, three reports where one post fails
     * return 2.
     */
    public int sendAll(String webhookUrl, List<ClassChangeReport> reports,
                       String modifier, String modifyTime) {
        if (reports == null || reports.isEmpty()) {
            System.out.println("无类变更，不发送到企业微信");
            return 0;
        }
        int sent = 0;
        for (ClassChangeReport report : reports) {
            String markdown = buildMarkdown(report, modifier, modifyTime);
            // postMarkdown also returns false for an unconfigured URL, so with no URL every report
            // is only previewed and the count stays 0.
            if (postMarkdown(webhookUrl, markdown)) {
                sent++;
                System.out.println("已发送类变更通知: " + report.getClassName());
            }
        }
        if (sent > 0) {
            System.out.println("总共发送 " + sent + " 条类变更通知到企业微信");
        }
        return sent;
    }

    /** 企业微信通知关闭时，将变更结果仅输出到日志 */
    public void logAll(List<ClassChangeReport> reports, String modifier, String modifyTime) {
        if (reports == null || reports.isEmpty()) {
            System.out.println("无类变更，无日志输出");
            return;
        }
        System.out.println("企业微信通知已关闭（wecom.enabled=false），以下结果仅输出到日志：");
        // Prints each report's already-truncated markdown with its 1-based position, such as
        // [2/5], between banner lines.
        for (int i = 0; i < reports.size(); i++) {
            ClassChangeReport report = reports.get(i);
            System.out.println("========== 类变更 [" + (i + 1) + "/" + reports.size() + "]: "
                    + report.getClassName() + " ==========");
            System.out.println(buildMarkdown(report, modifier, modifyTime));
            System.out.println("========== 结束 ==========");
        }
        System.out.println("共 " + reports.size() + " 条类变更结果（未发送到企业微信）");
    }

    /**
     * Builds the parts in a fixed order and truncates the whole string at the end, so a long field
     * list can cut off the impact sections.
     */
    public String buildMarkdown(ClassChangeReport report, String modifier, String modifyTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 类变更通知").append("\n\n");

        appendHeader(sb, report, modifier, modifyTime);
        sb.append("\n## 对象变更细节").append("\n\n");
        appendChangeDetails(sb, report);
        sb.append("\n## 影响范围").append("\n\n");
        appendImpactSections(sb, report);

        return truncate(sb.toString());
    }

    private void appendHeader(StringBuilder sb, ClassChangeReport report, String modifier, String modifyTime) {
        // The class name is escaped but the label is not. getClassType must be non-null, or this
        // throws a NullPointerException.
        sb.append(quoteKv("变更对象",
                colorInfo(safe(report.getClassName())) + "（" + report.getClassType().getLabel() + "）")).append("\n");
        sb.append(quoteKv("修改人", colorComment(modifier))).append("\n");
        sb.append(quoteKv("时间", colorComment(modifyTime))).append("\n");
        sb.append(quoteKv("路径", colorComment(report.getSourceFile()))).append("\n");
    }

    private void appendChangeDetails(StringBuilder sb, ClassChangeReport report) {
        // A deleted report stops after one line, so it never lists field changes, even if some
        // were added.
        if (report.isDeleted()) {
            sb.append(quoteLine(colorWarning("[已删除]") + " " + colorComment("该类文件已被移除"))).append("\n");
            return;
        }
        // The rename line comes before the kind check, so RENAME_AND_FIELDS shows the rename and
        // then the field list.
        if (report.isRenamed()) {
            sb.append(quoteLine(colorWarning("[类名变更]") + " "
                    + colorComment(safe(report.getOldClassName())) + " → "
                    + colorInfo(safe(report.getClassName())))).append("\n");
        }
        if (report.isRenameOnly()) {
            sb.append(quoteLine(colorComment("字段无变化"))).append("\n");
            return;
        }
        // An empty field list adds nothing, which leaves the section heading with no body.
        if (!report.getFieldChanges().isEmpty()) {
            sb.append(quoteLine(colorComment("共 " + report.getFieldChanges().size() + " 项字段变更"))).append("\n\n");
            for (int i = 0; i < report.getFieldChanges().size(); i++) {
                // Each block ends without a newline, so this newline starts the next block on its
                // own line; the newline after the loop ends the last block.
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append(formatFieldChange(report.getFieldChanges().get(i)));
            }
            sb.append("\n");
        }
    }

    private void appendImpactSections(StringBuilder sb, ClassChangeReport report) {
        appendImpactByType(sb, report);
    }

    /** 按变更对象类型输出影响范围 */
    private void appendImpactByType(StringBuilder sb, ClassChangeReport report) {
        // Request endpoints appear for DTO, response endpoints for VO, and only the conversion
        // part for ENTITY and MODEL. Every branch, including the default, shows conversion.
        switch (report.getClassType()) {
            case DTO:
                appendSectionIfNeeded(sb, report, true, false, true);
                break;
            case VO:
                appendSectionIfNeeded(sb, report, false, true, true);
                break;
            case ENTITY:
            case MODEL:
                appendSectionIfNeeded(sb, report, false, false, true);
                break;
            default:
                appendSectionIfNeeded(sb, report, true, true, true);
                break;
        }
    }

    private void appendSectionIfNeeded(StringBuilder sb, ClassChangeReport report,
                                       boolean showRequest, boolean showResponse, boolean showConversion) {
        if (showRequest) {
            sb.append("### 影响 request 接口").append("\n");
            appendEndpointList(sb, report.getInputImpactEndpoints());
            sb.append("\n");
        }
        if (showResponse) {
            sb.append("### 影响 response 接口").append("\n");
            appendEndpointList(sb, report.getFrontendImpactEndpoints());
            sb.append("\n");
        }
        if (showConversion) {
            sb.append("### 类转换影响").append("\n");
            appendConversionList(sb, report);
        }
    }

    private void appendConversionList(StringBuilder sb, ClassChangeReport report) {
        // Disabled checking prints a note rather than "none", so readers can tell an unchecked
        // class from one with no impact.
        if (!report.isConversionCheckEnabled()) {
            sb.append(quoteLine(colorComment("未开启检测"))).append("\n");
            return;
        }
        if (report.getConversionEntities().isEmpty()) {
            sb.append(quoteLine(colorComment("无"))).append("\n");
            return;
        }
        for (String entity : report.getConversionEntities()) {
            sb.append(quoteKv("Entity", colorInfo(safe(entity)))).append("\n");
        }
    }

    private void appendEndpointList(StringBuilder sb, List<ApiEndpoint> endpoints) {
        if (endpoints == null || endpoints.isEmpty()) {
            sb.append(quoteLine(colorComment("无"))).append("\n");
            return;
        }
        for (ApiEndpoint endpoint : endpoints) {
            sb.append(formatEndpointLine(endpoint)).append("\n");
        }
    }

    /**
     * displayLine separates the method and the URI with two spaces. Splitting at the first space
     * and trimming both parts gives, for example, "GET" and "/api/users". A line with no space, or
     * one that starts with a space, falls back to a single escaped code span.
     */
    private String formatEndpointLine(ApiEndpoint endpoint) {
        String line = endpoint.displayLine();
        int space = line.indexOf(' ');
        if (space > 0) {
            String method = line.substring(0, space).trim();
            String path = line.substring(space).trim();
            return quoteLine(colorInfo(method) + " " + inlineCode(path));
        }
        return quoteLine(inlineCode(safe(line)));
    }

    private String formatFieldChange(FieldChange change) {
        String fieldName = inlineCode(safe(change.getFieldName()));
        String desc = change.getDescription() == null ? "" : change.getDescription();
        String descPart = desc.isBlank()
                ? colorComment("（无说明）")
                : colorComment(desc);

        switch (change.getKind()) {
            case ADDED:
                return quoteLine(tagAdded() + " " + fieldName) + "\n"
                        + quoteKv("说明", descPart);
            case REMOVED:
                return quoteLine(tagRemoved() + " " + fieldName) + "\n"
                        + quoteKv("说明", descPart);
            // MODIFIED and any other kind share this block. The type line is added only when
            // detail has text.
            case MODIFIED:
            default:
                StringBuilder block = new StringBuilder();
                block.append(quoteLine(tagModified() + " " + fieldName)).append("\n");
                block.append(quoteKv("说明", descPart));
                String detail = change.getDetail();
                if (detail != null && !detail.isBlank()) {
                    block.append("\n").append(quoteKv("类型", formatTypeChange(detail)));
                }
                return block.toString();
        }
    }

    private String formatTypeChange(String detail) {
        // Expects "old → new" with spaces around the arrow, and the new type starts three
        // characters after the match. For example, "int → Long" gives "int" and "Long". Without
        // the arrow, the whole detail is shown as a warning.
        int arrow = detail.indexOf(" → ");
        if (arrow < 0) {
            return colorWarning(safe(detail));
        }
        String oldType = detail.substring(0, arrow).trim();
        String newType = detail.substring(arrow + 3).trim();
        return colorWarning(safe(oldType)) + " → " + colorInfo(safe(newType));
    }

    private String tagAdded() {
        return colorInfo("[新增]");
    }

    private String tagRemoved() {
        return colorWarning("[删除]");
    }

    private String tagModified() {
        return colorWarning("[修改]");
    }

    private String quoteKv(String key, String value) {
        return "> " + key + ":" + value;
    }

    private String quoteLine(String content) {
        return "> " + content;
    }

    private String inlineCode(String text) {
        // Backticks become single quotes, so the text cannot close the code span early.
        return "`" + text.replace("`", "'") + "`";
    }

    private String colorInfo(String text) {
        return "<font color=\"info\">" + text + "</font>";
    }

    private String colorComment(String text) {
        return "<font color=\"comment\">" + safe(text) + "</font>";
    }

    private String colorWarning(String text) {
        return "<font color=\"warning\">" + text + "</font>";
    }

    /**
     * Null becomes empty. The & is replaced first, so the entities produced for < and > are not
     * escaped again; for example, "List<A&B>" becomes "List&lt;A&amp;B&gt;".
     */
    private String safe(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private boolean postMarkdown(String webhookUrl, String content) {
        // An unusable URL prints a preview of at most 1000 characters and reports failure without
        // any network call.
        if (webhookUrl == null || webhookUrl.isBlank() || webhookUrl.contains("YOUR_WECOM")) {
            System.out.println("[警告] 未配置有效的企业微信 Webhook URL");
            System.out.println("--- 通知预览 ---");
            System.out.println(content.length() > 1000 ? content.substring(0, 1000) : content);
            return false;
        }

        String payload = "{\"msgtype\":\"markdown\",\"markdown\":{\"content\":"
                + jsonEscape(content) + "}}";

        Request request = new Request.Builder()
                .url(webhookUrl)
                .post(RequestBody.create(payload, JSON))
                .build();

        // The try-with-resources block closes the response. Success needs a 2xx status, a body,
        // and "errcode":0 in that body, so a 200 reply that carries another error code still
        // counts as failed.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                return body.contains("\"errcode\":0");
            }
            System.out.println("[错误] 企微返回异常: " + response.code()
                    + (response.body() != null ? " " + response.body().string() : ""));
            return false;
        } catch (IOException e) {
            System.out.println("[错误] 发送企微消息失败: " + e.getMessage());
            return false;
        }
    }

    private String truncate(String text) {
        if (text.length() <= MAX_LENGTH) {
            return text;
        }
        // For example, 5000 characters become the first 3800 plus the notice.
        return text.substring(0, MAX_LENGTH) + "\n\n... 消息过长，已截断";
    }

    private String jsonEscape(String text) {
        // Backslashes are escaped first so that the later escapes are not doubled; CR is dropped,
        // and other control characters become JSON unicode escapes.
        String escaped = CONTROL_CHARS.matcher(text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", ""))
                .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));
        return "\"" + escaped + "\"";
    }
}
