/*
 * Process-wide entry point that loads, saves and deletes IDBModel records through StreamFactory,
 * choosing the action by the model's InputType. Input_Unknown makes all three operations return
 * false without touching anything. Input_From_Database performs no I/O, yet set and del report it
 * as success.
 */
package com.cmcm.multiaccount.upgrade.model;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Db {
	private Db() {
	}

	public static synchronized Db getDB() {
		if (db == null) {
			db = new Db();
		}
		return db;
	}

	/**
	 * The input type is stored on the model and reset runs before reading, so fields the stream
	 * lacks come back as defaults. Returns true only when a stream could be opened; with
	 * Input_From_Database the model is reset but false is returned.
	 */
	public boolean get(IDBModel dbModel, IDBModel.InputType inputType)
			throws IOException {
		boolean bRet = false;

		if (IDBModel.InputType.Input_Unknown != inputType) {
			dbModel.setInputType(inputType);
			dbModel.reset();

			if (IDBModel.InputType.Input_From_Database != inputType) {
				InputStream inputStream = StreamFactory
						.getInputStream(dbModel);
				if (inputStream != null) {
					DataInputStream dataInputStream = new DataInputStream(
							inputStream);
					dbModel.ReadDataFromStream(dataInputStream);
					inputStream.close();
					dataInputStream.close();

					bRet = true;
				}
			}
		}

		return bRet;
	}

	/**
	 * Uses the input type remembered on the model, so the model must have been through get or
	 * setInputType first. Only Input_From_File writes; Input_From_Database returns true without
	 * writing, and Input_From_Resource returns false.
	 */
	public boolean set(IDBModel dbModel)
			throws IOException {
		boolean bRet = false;

		IDBModel.InputType inputType = dbModel.getInputType();

		if (IDBModel.InputType.Input_Unknown != inputType) {
			if (IDBModel.InputType.Input_From_Resource != inputType) {
				if (IDBModel.InputType.Input_From_File == inputType) {
					OutputStream outputStream = StreamFactory
							.getOutputStream(dbModel);
					if(outputStream == null)
						return bRet;
					DataOutputStream dataOutputStream = new DataOutputStream(
							outputStream);
					dbModel.WriteDataToStream(dataOutputStream);
					dataOutputStream.flush();
					dataOutputStream.close();
					outputStream.close();
				}

				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * For non-database types a missing path returns false, while an existing path returns true
	 * whether or not a file was there to delete.
	 */
	public boolean del(IDBModel dbModel, IDBModel.InputType inputType)
			throws FileNotFoundException {
		boolean bRet = false;

		if (IDBModel.InputType.Input_Unknown != inputType) {
			if (IDBModel.InputType.Input_From_Database != inputType) {
				String filePath = StreamFactory.getFilePath(dbModel);
				if (filePath != null && filePath.length() > 0) {
					File f = new File(filePath);
					if (f != null && f.exists()) {
						LogUtils.LOGW("model",
								"model del file :" + f.getName()
										+ " path:" + f.getPath() );
						f.delete();
					}
				} else {
					return bRet;
				}
			}
			bRet = true;
		}
		return bRet;
	}

	static private Db db = null;

}
