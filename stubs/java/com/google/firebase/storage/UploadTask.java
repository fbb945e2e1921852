// Stand-in for the unavailable Firebase Storage SDK: the Task of an upload; it forwards to a plain
// play-services Task that completes when the bytes are stored.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Forwards state queries and listener registrations to a wrapped play-services Task, returning
 * itself so calls chain. Unlike the SDK's UploadTask, its result is Void rather than a
 * TaskSnapshot, with no progress, pause or cancel.
 */
public class UploadTask extends Task<Void> {
    private final Task<Void> task;

    UploadTask(Task<Void> task) {
        this.task = task;
    }

    @Override public boolean isComplete() {
        return task.isComplete();
    }

    @Override public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override public Void getResult() {
        return task.getResult();
    }

    @Override public <X extends Throwable> Void getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override public Exception getException() {
        return task.getException();
    }

    @Override public UploadTask addOnSuccessListener(OnSuccessListener<? super Void> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super Void> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super Void> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override public UploadTask addOnCompleteListener(OnCompleteListener<Void> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    @Override public UploadTask addOnCompleteListener(Activity activity, OnCompleteListener<Void> listener) {
        task.addOnCompleteListener(activity, listener);
        return this;
    }

    @Override public UploadTask addOnCompleteListener(Executor executor, OnCompleteListener<Void> listener) {
        task.addOnCompleteListener(executor, listener);
        return this;
    }
}
