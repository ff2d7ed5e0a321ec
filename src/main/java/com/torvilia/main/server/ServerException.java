/*
 * A checked exception that pairs a fixed message template and an HTTP status code with format
 * arguments. Callers throw it with an EXCEPTION_MESSAGE constant. getMessage fills the template's
 * %s placeholder with the stored arguments, and getExceptionEnum lets a handler read the status
 * code to send.
 */
package com.torvilia.main.server;

class ServerException extends Exception{

    public enum EXCEPTION_MESSAGE{

        /**
         * Config-file and internal failures use 500 or 422, and bad function code or input uses
         * 400. Templates containing %s expect one argument from the constructor.
         */
        INTERNAL_SERVER_ERROR ("Internal Server Error Occurred. Please try again some time", 500),
        CONFIG_JSON_MISSING("catalyst-config.json is missing. Please deploy the function package with catalyst-config.json", 422),
        CONFIG_JSON_INVALID("catalyst-config.json is invalid. Please deploy the function package with a valid catalyst-config.json", 422),
        INVALID_CONFIG_JSON_MAIN("Invalid catalyst-config.json file. Main class must be specified ", 400),
        MAIN_CLASS_NOT_EXTENDED ("The Main class must extend %s", 400),
        INVALID_FUNCTION_TYPE ("Invalid function Type", 400),
        INVALID_FUNCTION_INPUT ("Invalid input for function. The request body should be of application/json type", 400),
        CLASS_NOT_FOUND ("Class to be executed Could not be found", 400),
        INFO_JSON_ERROR("Error in infoJSON. Received infoJSON is %s", 500),

        INVALID_FLAVOUR("Invalid Flavor. Received : %s", 500),
        INVALID_MAIN_CLASS("Please provide a valid main class name", 400),
        METHOD_NOT_FOUND("The runner method is not found with the required parameters in the specified main class with", 400);

        String message;
        Integer statusCode;
        EXCEPTION_MESSAGE(String message, Integer statusCode){
            this.message = message;
            this.statusCode = statusCode;
        }

        public String getMessage() {
            return message;
        }

        public Integer getStatusCode() {
            return statusCode;
        }
    }

    private EXCEPTION_MESSAGE message;
    String[] args;
    /**
     * No message or cause reaches Exception's constructor, so the inherited detail message stays
     * null and text comes only from the getMessage override.
     */
    ServerException(ServerException.EXCEPTION_MESSAGE message, String... args){
        this.message = message;
        this.args = args;
    }

    public ServerException.EXCEPTION_MESSAGE getExceptionEnum()
    {
        return message;
    }

    @Override
    public String getMessage() {
        // String.format ignores surplus arguments, so a template without %s comes back unchanged.
        // For example, MAIN_CLASS_NOT_EXTENDED with the argument "Foo" gives "The Main class must
        // extend Foo".
        return String.format(message.getMessage(), args);
    }
}
