package com.example.passmaker.web;

/**
 * The bridge between the HTTP layer and the signup logic, implemented elsewhere.
 */
public interface SignupService {

    /**
     * The outcome category of a check or create call.
     */
    enum Kind {
        /** Success - {@code message} is ignored. */
        OK,
        /** Bad or already-used code. */
        BAD_CODE,
        /** Account creation refused. */
        REJECTED,
        /** Unexpected internal error. */
        ERROR
    }

    final class Result {
        public final Kind kind;
        public final String message;

        /**
         * Results come only from the factories below, so an OK result always carries a null
         * message.
         */
        private Result(Kind kind, String message) {
            this.kind = kind;
            this.message = message;
        }

        public static Result ok() {
            return new Result(Kind.OK, null);
        }

        public static Result badCode(String message) {
            return new Result(Kind.BAD_CODE, message);
        }

        public static Result rejected(String message) {
            return new Result(Kind.REJECTED, message);
        }

        public static Result error(String message) {
            return new Result(Kind.ERROR, message);
        }
    }

    /** Validates a code without creating anything. */
    Result check(String code);

    /** Creates the account. */
    Result create(String code, String username, String password);
}
