/*
 * Stand-in for the image picker library's RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2), which no
 * registry here serves. Only the chain the app calls: single(fragment), useDocumentPicker(),
 * useInternalStorage(), size(CustomMaxSize), usingGallery() / usingCamera(), and on the response
 * resultCode(), targetUI(), data().getFile().
 *
 * There is no gallery or camera here: a pick takes the next file from PICKS (which only tests
 * fill). With none queued, the pick ends as if the person cancelled: RESULT_CANCELED and no data.
 * A picked image whose larger side exceeds the size limit is scaled down into a JPEG file in the
 * app's cache folder (its files folder after useInternalStorage()); otherwise the file is returned
 * as it is.
 */
package com.miguelbcr.ui.rx_paparazzo2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.Fragment;

import com.miguelbcr.ui.rx_paparazzo2.entities.size.CustomMaxSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.reactivex.Observable;

public final class RxPaparazzo {
    /** Files that the next picks return, first in first out. */
    public static final Queue<File> PICKS = new ConcurrentLinkedQueue<>();

    private RxPaparazzo() {
    }

    public static <T extends Fragment> SingleSelectionBuilder<T> single(T fragment) {
        return new SingleSelectionBuilder<>(fragment);
    }

    public static final class SingleSelectionBuilder<T extends Fragment> {
        private final T fragment;
        private boolean internalStorage;
        private CustomMaxSize size;

        SingleSelectionBuilder(T fragment) {
            this.fragment = fragment;
        }

        /** Picks through the document picker; with no device picker here it changes nothing. */
        public SingleSelectionBuilder<T> useDocumentPicker() {
            return this;
        }

        public SingleSelectionBuilder<T> useInternalStorage() {
            internalStorage = true;
            return this;
        }

        public SingleSelectionBuilder<T> size(CustomMaxSize size) {
            this.size = size;
            return this;
        }

        public Observable<Response<T, FileData>> usingGallery() {
            return pick("gallery");
        }

        public Observable<Response<T, FileData>> usingCamera() {
            return pick("camera");
        }

        private Observable<Response<T, FileData>> pick(String source) {
            return Observable.fromCallable(() -> {
                File picked = PICKS.poll();
                if (picked == null) {
                    return new Response<T, FileData>(fragment, Activity.RESULT_CANCELED, null);
                }
                return new Response<>(fragment, Activity.RESULT_OK, new FileData(fitToSize(picked, source)));
            });
        }

        private File fitToSize(File picked, String source) throws IOException {
            if (size == null) {
                return picked;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picked.getPath(), bounds);
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            if (largest <= size.getMaxImageSize()) {
                return picked;
            }
            float scale = (float) size.getMaxImageSize() / largest;
            Bitmap bitmap = BitmapFactory.decodeFile(picked.getPath());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bounds.outWidth * scale)),
                    Math.max(1, Math.round(bounds.outHeight * scale)), true);
            Context context = fragment.requireContext();
            File folder = internalStorage ? context.getFilesDir() : context.getCacheDir();
            File out = new File(folder, source + "_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream stream = new FileOutputStream(out)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            return out;
        }
    }

    public static final class Response<T, D> {
        private final T targetUI;
        private final int resultCode;
        private final D data;

        Response(T targetUI, int resultCode, D data) {
            this.targetUI = targetUI;
            this.resultCode = resultCode;
            this.data = data;
        }

        public T targetUI() {
            return targetUI;
        }

        public int resultCode() {
            return resultCode;
        }

        /** The picked file; null when the pick was cancelled. */
        public D data() {
            return data;
        }
    }

    public static final class FileData {
        private final File file;

        FileData(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }
}
