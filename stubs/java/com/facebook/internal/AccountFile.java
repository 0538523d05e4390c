// Part of the Facebook SDK stand-in (Facebook's services can't be reached here): the signed-in
// Facebook account, read from a JSON file.
package com.facebook.internal;

import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The file is named by the system property facebook.account, by default
 * stubs/facebook/account.json (relative to the working directory). It holds one account:
 * {"id", "name", "birthday" (MM/DD/YYYY), "gender", "location": {"id", "name"},
 * "friends": [{"id", "name"}, ...]}.
 */
public final class AccountFile {
    public static final String PROPERTY = "facebook.account";
    public static final String DEFAULT_PATH = "stubs/facebook/account.json";

    private AccountFile() {
    }

    /**
     * Returns the account, or null when the property is empty or the file does not exist.
     *
     * @throws FacebookException when the file cannot be read or holds no account with an id
     */
    public static JSONObject read() {
        String path = System.getProperty(PROPERTY, DEFAULT_PATH);
        if (path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        JSONObject account;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            account = new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new FacebookException("Cannot read the Facebook account file " + path, e);
        }
        if (account.optString("id").isEmpty()) {
            throw new FacebookException("The Facebook account file " + path + " gives no id");
        }
        return account;
    }
}
