/*
 * Unchecked exception that reads error text, stack text and an attempt count from the
 * "_error_details" child of a task snapshot, and keeps the task name it is given.
 */
package co.welnevo.nelson.model.exceptions;

import com.google.firebase.database.DataSnapshot;

/**
 * An exception that occurs during queue task processing.
 */
public class QueueTaskException extends RuntimeException {
    private final String error;
    private final String errorStack;
    private final String taskName;
    private final int attempts;

    public QueueTaskException(DataSnapshot root, String taskName) {
        this.taskName = taskName;
        final DataSnapshot errorDetail = root.child("_error_details");
        this.error = (errorDetail.hasChild("error")) ? errorDetail.child("error").getValue(String.class) : null;
        this.errorStack = (errorDetail.hasChild("error_stack")) ? errorDetail.child("error_stack").getValue(String.class) : null;
        final Long attempts = (errorDetail.hasChild("attempts")) ? errorDetail.child("attempts").getValue(Long.class) : null;
        // -1 marks a missing attempts child.
        this.attempts = (attempts == null) ? -1 : attempts.intValue();
    }

    @Override
    public String getLocalizedMessage() {
        // A missing error or stack prints as "null": for example, error "timeout" with no stack
        // gives "timeout:" and then "null" on the next line.
        return String.format("%s:\n%s", error, errorStack);
    }
}
