/*
 * Extends the authority redirect for the media provider at two points. Before an insert into one
 * of the six image, video or audio collection Uris, the _data path in the values is replaced by
 * the result of SandboxJNI.redirectPath. After a query, the returned Cursor is wrapped so that
 * reads of the _data column pass through SandboxJNI.redirectAccessGrantedPath. Below API 15 a
 * CursorWrapper subclass is used, and otherwise a CrossProcessCursorWrapper subclass with the same
 * logic.
 */
package com.cmcm.sandbox.hook.handle;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.cmcm.sandbox.SandboxJNI;

import java.lang.reflect.Method;

public class MediaHookHandle extends ContentProviderHookHandle.AuthorityRedirectHandler {

	public MediaHookHandle(Context hostContext, String authority, String targetAuthority) {
		super(hostContext, authority, targetAuthority);
	}

	@Override
	public Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
		String method_name = method.getName();
		if (method_name.equals("insert")) {
			// The Uri is taken from index 1 rather than searched for, and it must equal a
			// collection Uri exactly, so an item Uri ending in an id does not match. This check
			// runs before super.beforeInvoke rewrites the authority, so the Uri still carries its
			// original authority here.
			Uri url = (Uri) getArg(args, 1, Uri.class);
			ContentValues values = (ContentValues) getArg(args, 2, ContentValues.class);
			if (url != null && values != null) {
				if (url.equals(MediaStore.Images.Media.INTERNAL_CONTENT_URI) || url.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || url.equals(MediaStore.Video.Media.INTERNAL_CONTENT_URI) || url.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) || url.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI) || url.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
					String path = (String) values.get("_data");
					if (path != null) {
						values.put("_data", SandboxJNI.redirectPath(path));
					}
				}
			}
		}
		return super.beforeInvoke(receiver, method, args);
	}

	@Override
	public Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult) throws Throwable {
		String method_name = method.getName();
		// Only query results are wrapped. The wrapper becomes the call's return value, and the
		// base afterInvoke is not called for it.
		if (method_name.equals("query") && invokeResult != null && invokeResult instanceof Cursor) {
			// CrossProcessCursorWrapper exists only from API 15, hence the version split.
			if (Build.VERSION.SDK_INT < 15) {
				return new RedirectingCursor((Cursor) invokeResult);
			} else {
				return new RedirectingCrossProcessCursor((Cursor) invokeResult);
			}
		}
		return super.afterInvoke(receiver, method, args, invokeResult);
	}

    private static class RedirectingCursor extends CursorWrapper {

        private int dataColumnIndex;

        public RedirectingCursor(Cursor cursor) {
            super(cursor);
            // The column index is looked up once, and it is -1 when the cursor has no _data
            // column, which both overrides exclude.
            this.dataColumnIndex = getWrappedCursor().getColumnIndex(MediaStore.Files.FileColumns.DATA);
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            // Copies the redirected string instead of the wrapped cursor's raw characters,
            // truncated to the buffer's capacity. For example, a 40-character path into a
            // 32-character buffer copies 32 and sets sizeCopied to 32. A null value falls back to
            // the wrapped copy.
            if (columnIndex >= 0 && buffer != null && columnIndex == dataColumnIndex) {
                String value = getString(columnIndex);
                if (value != null) {
                    char[] data = value.toCharArray();
                    int sizeCopy = Math.min(data.length, buffer.data.length);
                    System.arraycopy(data, 0, buffer.data, 0, sizeCopy);
                    buffer.sizeCopied = sizeCopy;
                    return;
                }
            }
            super.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public String getString(int columnIndex) {
            String value = super.getString(columnIndex);
            if (columnIndex != -1 && value != null && columnIndex == dataColumnIndex) {
                return SandboxJNI.redirectAccessGrantedPath(value);
            }
            return value;
        }
    }

    @TargetApi(15)
    private static class RedirectingCrossProcessCursor extends CrossProcessCursorWrapper {

        private int dataColumnIndex;

        public RedirectingCrossProcessCursor(Cursor cursor) {
            super(cursor);
            // The lookup and overrides here are the same as in RedirectingCursor, applied to the
            // cross-process wrapper.
            this.dataColumnIndex = getWrappedCursor().getColumnIndex(MediaStore.Files.FileColumns.DATA);
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            if (columnIndex >= 0 && buffer != null && columnIndex == dataColumnIndex) {
                String value = getString(columnIndex);
                if (value != null) {
                    char[] data = value.toCharArray();
                    int sizeCopy = Math.min(data.length, buffer.data.length);
                    System.arraycopy(data, 0, buffer.data, 0, sizeCopy);
                    buffer.sizeCopied = sizeCopy;
                    return;
                }
            }
            super.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public String getString(int columnIndex) {
            String value = super.getString(columnIndex);
            if (columnIndex != -1 && value != null && columnIndex == dataColumnIndex) {
                return SandboxJNI.redirectAccessGrantedPath(value);
            }
            return value;
        }
    }
}
