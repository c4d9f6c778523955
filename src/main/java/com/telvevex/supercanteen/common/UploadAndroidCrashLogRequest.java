/*
 * Sends one crash log file as a JSON request: the file's lines are joined, parsed as a JSON object
 * and wrapped under the key CRASH_LOG to form the body; the result is read as a plain String.
 */
package com.telvevex.supercanteen.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.main.domain.AndroidCrashLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAndroidCrashLogRequest extends AbstractJsonHttpRequest<String> {

    public UploadAndroidCrashLogRequest(File logFile) {
        mLogFile = logFile;
    }

    @Expose
    @SerializedName("CRASH_LOG")
    private AndroidCrashLog mCrashLog;

    /**
     * The file whose contents become the body; it is read only when makeRequestParams runs, not at
     * construction.
     */
    private File mLogFile;

    @Override
    protected String getRequestUri() {
        return "/crashlog/upload.action";
    }

    @Override
    protected String makeRequestParams() {
        StringBuilder sb = new StringBuilder();
        try {
            Scanner scanner = new Scanner(mLogFile);
            while (scanner.hasNextLine()) {
                // Line breaks are dropped while joining; this keeps valid JSON intact because raw
                // line breaks can only sit between tokens, never inside a JSON string.
                sb.append(scanner.nextLine());
            }
            scanner.close();
            JSONObject jsonLog = new JSONObject(sb.toString());
            JSONObject jsonWrapper = new JSONObject();
            jsonWrapper.put("CRASH_LOG", jsonLog);
            return jsonWrapper.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing file or content that is not valid JSON yields an empty body instead of an
        // exception.
        return "";
    }

    @Override
    protected Type primitiveResultType() {
        return String.class;
    }

}
