// Stand-in for the unavailable Firebase Storage SDK: a path in the file-backed store; uploads bytes
// there and gives the file URI to read them back.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; slashes in pathString separate further levels. */
    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (p.length() > 0) p.append('/');
            p.append(part);
        }
        return new StorageReference(storage, p.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        File file = new File(storage.root, path);
        try {
            if (path.isEmpty()) throw new IOException("Cannot upload to the root of the bucket");
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            storage.markUploaded(path);
            source.setResult(null);
        } catch (IOException e) {
            source.setException(new FirebaseException("Upload of " + path + " failed: " + e.getMessage(), e));
        }
        return new UploadTask(source.getTask());
    }

    /** A file:// URI of the uploaded bytes; fails when nothing was uploaded to this path. */
    public Task<Uri> getDownloadUrl() {
        if (!storage.isUploaded(path)) {
            return Tasks.forException(new FirebaseException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(new File(storage.root, path)));
    }
}
