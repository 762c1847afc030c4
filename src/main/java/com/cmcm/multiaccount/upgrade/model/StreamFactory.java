/*
 * Finds the file stream or file path that belongs to a database model, based on its model type and
 * on whether its input type is file input. Each method switches on the model type and asks the
 * DbPath singleton for the matching location. Model types or input modes with no file yield null
 * or an empty string instead of an exception, so callers must check for those results.
 */
package com.cmcm.multiaccount.upgrade.model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamFactory {

    /**
     * Returns null for any non-file input mode and for model types other than the three handled
     * cases. The app-cache path is derived from the model's URL, so such a model must really be an
     * AppCacheModel or the cast fails.
     */
    public static InputStream getInputStream(IDBModel dbModel) throws FileNotFoundException {

        InputStream is = null;

        String fileName = "";
        boolean isFile = true;
        IDBModel.ModelType modelType = dbModel.getModelType();
        switch (modelType) {
            case Model_AppCache:
                if (dbModel.getInputType() == IDBModel.InputType.Input_From_File) {
                    fileName = DbPath.getDbPath().getAppCacheFilePath(((AppCacheModel) dbModel).getUrl());
                } else {
                    isFile = false;
                }
                break;
            case Model_PushServiceID:
                if (dbModel.getInputType() == IDBModel.InputType.Input_From_File) {
                    fileName = DbPath.getDbPath().getPushServiceIDFilePath();
                } else {
                    isFile = false;
                }
                break;
            case Model_PushMessageID:
                if (dbModel.getInputType() == IDBModel.InputType.Input_From_File) {
                    fileName = DbPath.getDbPath().getPushMessageIDFilePath();
                } else {
                    isFile = false;
                }
                break;
            default:
                // Unhandled model types return null before any path lookup or file access happens.
                return is;
        }

        // A stream is opened only when the chosen case is in file mode; otherwise null is
        // returned.
        if (isFile) {
            is = DbPath.getDbPath().GetFileInputStream(fileName);
        }

        return is;
    }

    /**
     * Only a push-message-ID model in file mode gets a stream, opened with the flag false.
     * App-cache models and every other type return null.
     */
    public static OutputStream getOutputStream(IDBModel dbModel) throws IOException {
        OutputStream os = null;
        IDBModel.ModelType modelType = dbModel.getModelType();
        switch (modelType) {
            case Model_AppCache:
                break;
            case Model_PushMessageID:
                if (dbModel.getInputType() == IDBModel.InputType.Input_From_File) {
                    os = DbPath.GetFileOutputStream(DbPath.getDbPath().getPushMessageIDFilePath(), false);
                }
                break;
        }
        return os;
    }

    /**
     * Returns "" unless the model is a push service ID or push message ID in file mode.
     */
    public static String getFilePath(IDBModel dbModel) throws FileNotFoundException {
        String fileName = "";
        IDBModel.ModelType modelType = dbModel.getModelType();
        switch (modelType) {
            case Model_PushServiceID:
                if (dbModel.getInputType() == IDBModel.InputType.Input_From_File) {
                    fileName = DbPath.getDbPath().getPushServiceIDFilePath();
                }
                break;
            case Model_PushMessageID:
                if (dbModel.getInputType() == IDBModel.InputType.Input_From_File) {
                    fileName = DbPath.getDbPath().getPushMessageIDFilePath();
                }
                break;
        }
        return fileName;
    }
}
