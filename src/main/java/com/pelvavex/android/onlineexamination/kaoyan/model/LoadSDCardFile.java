/*
 * Makes sure two directories exist through File_Tool, first the one for an empty path and then
 * "online", creating each one only when its existence check fails.
 */
package com.pelvavex.android.onlineexamination.kaoyan.model;

public class LoadSDCardFile {
	private File_Tool file_tool = new File_Tool();
	public void loadSDCardfile(){
		//====读取SD卡的信息====
		//---检验创建---SDcard
		if (!file_tool.checkFileExistsFrom("")){
			file_tool.createDIRFrom("");
		}
		//---检测创建--在线学习
		if (!file_tool.checkFileExistsFrom("online")){
			file_tool.createDIRFrom("online");
		}
	}
}
