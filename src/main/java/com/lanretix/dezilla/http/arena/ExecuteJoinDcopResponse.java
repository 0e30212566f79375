/*
 * Parses the HTML body of a join request line by line, reading page state from the title and from
 * HTML comments that carry quoted values. Title and completion lines fill the receiver, which is
 * returned at the end. An error box or an error-message comment instead returns at once a new
 * instance that holds only errorMessage, so callers must use the returned object rather than the
 * receiver.
 */
package com.lanretix.dezilla.http.arena;

import android.text.Html;
import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;

import org.jsoup.Connection;

public class ExecuteJoinDcopResponse extends DcopResponse {

    public String errorHtml = null;

    // メンテナンス状態
    public boolean maintenance = false;

    // エラーメッセージ
    public String errorMessage;

    // 受付完了メッセージ
    public String completionMessage;

    // 受付完了フラグ
    public String completionFlagText;

    // 受付完了状態
    public boolean completed;

    /**
     * True in maintenance, or when the extracted code is one of the retry codes.
     */
    public boolean isRetryableError() {
        return maintenance || isRetryErrorCode(errorMessage);
    }

    /**
     * Both completion lines must have been seen; the flag is tested by its raw text, so a "false"
     * flag still counts.
     */
    public boolean hasCompletionInfo() {
        return !TextUtils.isEmpty(completionMessage) && !TextUtils.isEmpty(completionFlagText);
    }

    public ExecuteJoinDcopResponse parseResponse(Connection.Response response) {
        ExecuteJoinDcopResponse info;

        String body = response.body();
        LogUtil.logDebugLong("ExecuteJoinDcopResponse", "parse: body=" + body);

        String[] lines = body.split("\n");
        for (int index = 0; index < lines.length; ++index) {

            String line = lines[index];
            if (line.contains("<TITLE>")) {
                // Splits the whole body, not the line, so the first title in the body decides
                // maintenance.
                String title = body.split("<TITLE>")[1];
                title = title.split("</TITLE>")[0];
                maintenance = title.contains("メンテナンス中");
                continue;
            }

            if (line.contains("<div id=\"error_box\">")) {
                // Fresh object: the maintenance and completion fields stay at their defaults on
                // it.
                info = new ExecuteJoinDcopResponse();
                // エラー文からエラーメッセージを抽出
                String errorBox = body.split("<div id=\"error_box\">")[1];
                errorBox = errorBox.split("</div>")[0];
                Html.fromHtml(errorBox);
                info.errorMessage = extractBracketedText(errorBox);
                return info;
            }

            if (line.contains("<!-- dejira_data_error_message=")) {
                info = new ExecuteJoinDcopResponse();
                // エラー文からエラーメッセージを抽出
                String value = line.split("\"")[1];
                info.errorMessage = extractBracketedText(value);
                return info;
            }

            if (line.contains("<!-- dejira_uketsuke_kanryo_message=")) {
                completionMessage = line.split("\"")[1];
                continue;
            }

            if (line.contains("<!-- dejira_kanryo_message_flg=")) {
                String value = line.split("\"")[1];
                // Only the exact text "true" sets completed; the raw text is kept for
                // hasCompletionInfo.
                completed = TextUtils.equals(value, "true");
                completionFlagText = value;
            }
        }

        return this;
    }
}
