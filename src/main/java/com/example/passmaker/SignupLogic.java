/*
 * Implements the sign-up service for the web layer. check and create hand their work to the Bukkit
 * main thread and block for the answer, and the ...Now methods do the real checks there. Every
 * path first finds the code under the configured case rule and confirms the logPass bridge is
 * available, then validates input in a fixed order. Only a fully successful create makes the
 * account and spends one use of the code. Outcomes are Result values whose kind separates bad
 * codes, rejected input, errors and success.
 */
package com.example.passmaker;

import com.example.passmaker.web.SignupService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Validates a sign-up and creates the account through LogPass.
 */
final class SignupLogic implements SignupService {

    /** Allowed username characters. */
    private static final Pattern USERNAME_CHARS = Pattern.compile("[A-Za-z0-9_-]+");

    private final PassMaker plugin;
    private final CodeStore codes;
    private final LogPassBridge logPass;

    SignupLogic(PassMaker plugin, CodeStore codes, LogPassBridge logPass) {
        this.plugin = plugin;
        this.codes = codes;
        this.logPass = logPass;
    }

    // Code checks and account creation are handed to the main thread, which
    // owns the code store; the caller waits up to 10 seconds for the result.

    @Override
    public Result check(String code) {
        // Never spends a use of the code; it only confirms that the code exists and that the
        // bridge is available.
        return onMainThread(() -> checkCodeNow(code));
    }

    @Override
    public Result create(String code, String username, String password) {
        // Web sign-ups pass fromCloud as false, so a success is also reported to the plugin as a
        // local use of the code.
        return onMainThread(() -> createNow(code, username, password, false));
    }

    /**
     * callSyncMethod queues the Callable for the server thread and returns a Future. Because this
     * waits on that Future, it must not run on the server thread itself, where the queued work
     * could not start until the ten-second wait ran out. A timeout, an interruption or an
     * exception thrown by the work all land in the catch and become the server-busy error.
     */
    private Result onMainThread(Callable<Result> work) {
        Settings settings = plugin.settings();
        try {
            return Bukkit.getScheduler().callSyncMethod(plugin, work)
                    .get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().warning("Sign-up request could not be processed: " + e);
            return Result.error(settings.message("server-busy",
                    "The server is busy - try again in a moment."));
        }
    }

    // Re-checks the code only; no uses are spent.
    Result checkCodeNow(String code) {
        Settings settings = plugin.settings();
        CodeStore.Code found = codes.find(code, settings.codesCaseSensitive);
        if (found == null) {
            // A missing code is BAD_CODE, the only kind the web handler counts toward its
            // per-address failure limit.
            return Result.badCode(settings.message("invalid-code", "That code isn't valid."));
        }
        // An unavailable bridge is an error rather than a bad code, so it is not counted as a
        // failed guess.
        if (!logPass.available()) {
            return Result.error(settings.message("create-failed",
                    "Something went wrong creating the account. Please tell an admin."));
        }
        return Result.ok();
    }

    // Checks the code and validates the username, including whether it is
    // already taken. The name isn't reserved, so a later create can still find
    // it taken.
    Result checkUsernameNow(String code, String username) {
        Settings settings = plugin.settings();
        CodeStore.Code found = codes.find(code, settings.codesCaseSensitive);
        if (found == null) {
            return Result.badCode(settings.message("invalid-code", "That code isn't valid."));
        }
        if (!logPass.available()) {
            return Result.error(settings.message("create-failed",
                    "Something went wrong creating the account. Please tell an admin."));
        }
        Result nameProblem = validateUsername(settings, username);
        if (nameProblem != null) {
            return nameProblem;
        }
        if (logPass.accountExists(username)) {
            return Result.rejected(settings.message("username-taken",
                    "That username is already taken."));
        }
        return Result.ok();
    }

    // Validates everything, creates the account and spends one use of the code.
    Result createNow(String code, String username, String password, boolean fromCloud) {
        Settings settings = plugin.settings();
        CodeStore.Code found = codes.find(code, settings.codesCaseSensitive);
        if (found == null) {
            return Result.badCode(settings.message("invalid-code", "That code isn't valid."));
        }
        if (!logPass.available()) {
            return Result.error(settings.message("create-failed",
                    "Something went wrong creating the account. Please tell an admin."));
        }

        // Username rules run before password rules, so a request with both wrong reports only the
        // username problem.
        Result nameProblem = validateUsername(settings, username);
        if (nameProblem != null) {
            return nameProblem;
        }

        // The effective floor is whichever is stricter - ours or LogPass's.
        int passwordFloor = Math.max(settings.passwordMin, logPass.logPassMinPassword());
        // Example: passwordMin 4 and a bridge minimum of 6 give a floor of 6, which the message
        // shows as {min}. A null password is treated as too short.
        if (password == null || password.length() < passwordFloor) {
            return Result.rejected(settings.message("password-too-short",
                    "Password must be at least {min} characters.", passwordFloor, 0));
        }
        // The upper bound comes from settings alone; the message gets 0 as its unused minimum.
        if (password.length() > settings.passwordMax) {
            return Result.rejected(settings.message("password-too-long",
                    "Password can be at most {max} characters.", 0, settings.passwordMax));
        }
        // Reject spaces and control characters outright.
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // isWhitespace covers tabs and line breaks, and isISOControl covers characters such as
            // NUL. isSpaceChar adds Unicode spaces such as the no-break space, which isWhitespace
            // leaves out.
            if (Character.isWhitespace(c) || Character.isISOControl(c) || Character.isSpaceChar(c)) {
                return Result.rejected(settings.message("invalid-password",
                        "Passwords can't contain spaces or control characters."));
            }
        }

        // The taken check runs only after every input rule has passed, directly before the account
        // is created.
        if (logPass.accountExists(username)) {
            return Result.rejected(settings.message("username-taken", "That username is already taken."));
        }

        // When the bridge reports failure, the code is not consumed, so the same code can be tried
        // again.
        if (!logPass.createAccount(username, password)) {
            plugin.getLogger().warning("LogPass did not create account \"" + username + "\" - is its /pass command working?");
            return Result.error(settings.message("create-failed",
                    "Something went wrong creating the account. Please tell an admin."));
        }

        // Success - consume one use of the code.
        int remaining = codes.consume(found.name);
        // Only sign-ups made through this server's own web UI are reported as local uses.
        if (!fromCloud) {
            plugin.codeUsedLocally(found.name, remaining);
        }
        // The log suffix reads the result of consume: -1 is reported as the code being used up and
        // removed, a positive number as the uses left, and 0 adds nothing.
        plugin.getLogger().info((fromCloud ? "Cloud" : "Web") + " sign-up: created LogPass account \""
                + username + "\" using code \"" + found.name + "\""
                + (remaining == -1 ? " (code used up and removed)"
                : remaining > 0 ? " (" + remaining + " uses left)" : ""));
        return Result.ok();
    }

    /**
     * Returns null when the name is acceptable. Length bounds are inclusive, and every character
     * must be a letter, digit, underscore or hyphen. With bounds 3..16, "ab" and "a.b" are
     * rejected and "a_b" passes.
     */
    private Result validateUsername(Settings settings, String username) {
        if (username == null || username.length() < settings.usernameMin
                || username.length() > settings.usernameMax
                || !USERNAME_CHARS.matcher(username).matches()) {
            return Result.rejected(settings.message("invalid-username",
                    "Usernames must be {min}-{max} characters: letters, numbers, _ or -.",
                    settings.usernameMin, settings.usernameMax));
        }
        return null;
    }
}
