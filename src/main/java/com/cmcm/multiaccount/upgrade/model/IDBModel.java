/*
 * Base for records persisted by Db: each subclass defines its own binary read and write and a
 * reset to defaults. The input type starts as Input_Unknown, which makes every Db operation refuse
 * the model until get or setInputType assigns another type.
 */
package com.cmcm.multiaccount.upgrade.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class IDBModel {
	public enum InputType{
		Input_Unknown,
		Input_From_Resource,
		Input_From_File,
		Input_From_Database,
	}
	
	public enum ModelType{
		Model_AppCache,
		Model_DownloadApk,
		Model_PushServiceID,
		Model_UpgradeApk,
		Model_AppReport,
		Model_PushRecord,
		Model_AppMD5,
		Model_AppAction,
		Model_AppRunStat,
		Model_SmsFunUse,
		Model_PushMessageID,
	}
	
	protected ModelType mModelType;

	public ModelType getModelType(){
		return mModelType;
	}
	
	public void setInputType(InputType inputType){
		mInputType = inputType;
	}
	
	public InputType getInputType(){
		return mInputType;
	}
	
	public abstract void ReadDataFromStream(DataInputStream stream) throws IOException;

	public abstract void WriteDataToStream(DataOutputStream stream)	throws IOException;

	/**
	 * Db.get calls this before ReadDataFromStream, so it must restore every field the stream may
	 * leave unread.
	 */
	public abstract void reset();
	
	private InputType mInputType = InputType.Input_Unknown;

}
