/*
 * Writes each java.util.logging record as a length-prefixed frame to an output stream opened on
 * FD_PATH_PREFIX followed by the descriptor named in the LOG_FD environment variable. The stream
 * is static: the first publish opens it and every instance then shares it. It is flushed after
 * each record and never closed here. Errors are printed to standard error rather than thrown, so
 * logging never interrupts the code that logs.
 */
package com.torvilia.main.server;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * This class represents the customized log handler
 *
 */
public class CoreLogHandler extends Handler {

    private static String logFD = System.getenv(ServerConstants.LOG_FD);
    private static FileOutputStream writer = null;
    private static final String LOG_DELIMITER = "\\t";
    private static final Integer MAX_MESSAGE_SIZE = 6000;
    private static final SimpleFormatter SIMPLE_FORMATTER = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        try {
            // The stream is opened on first use, not at class load, so creating the handler opens
            // nothing.
            if (writer == null) {
                writer = new FileOutputStream(ServerConstants.FD_PATH_PREFIX + logFD);
            }
            String exceptionMessage = "";
            if(record.getThrown()!= null){
                exceptionMessage = getStackTraceAsString(record.getThrown());
            }
            StringBuilder builder = new StringBuilder();
            builder.append(record.getMillis()).append(LOG_DELIMITER);
            builder.append(record.getLevel()).append(LOG_DELIMITER);
            builder.append(record.getSourceClassName()).append(LOG_DELIMITER);
            builder.append(record.getSourceMethodName()).append(LOG_DELIMITER);
            // The formatted message is followed directly by the stack trace of any attached
            // throwable, with no separator between them.
            builder.append(SIMPLE_FORMATTER.formatMessage(record)).append(exceptionMessage);

            byte[] logMessageByteArray = builder.toString().getBytes("UTF-8");
            // The payload is capped at 6000 bytes after UTF-8 encoding, so a long stack trace is
            // cut off at that point.
            if (logMessageByteArray.length > MAX_MESSAGE_SIZE)
                logMessageByteArray = Arrays.copyOf(logMessageByteArray, MAX_MESSAGE_SIZE);
            // Each frame is a 6-byte header followed by the payload. The header holds the bytes 2
            // and 1, then the payload length as a big-endian int. For example, a 10-byte payload
            // gives the header 02 01 00 00 00 0A and a 16-byte frame.
            ByteBuffer buffer = ByteBuffer.allocate(6);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put(0, (byte) 2);
            buffer.put(1, (byte) 1);
            buffer.putInt(2, logMessageByteArray.length);

            byte[] finalLogMessage = new byte[buffer.array().length + logMessageByteArray.length];
            System.arraycopy(buffer.array(), 0, finalLogMessage, 0, buffer.array().length);
            System.arraycopy(logMessageByteArray, 0, finalLogMessage, buffer.array().length, logMessageByteArray.length);

            writer.write(finalLogMessage);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void flush() {
        try {
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws SecurityException {
    }

    public static String getStackTraceAsString(Throwable throwable)
    {
        StringWriter stringWriter= new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
