/*
 * A user with id, nickname and mobile; being Serializable lets lists of it travel in Intent
 * extras.
 */
package com.telririo.talkcal.model;

import java.io.Serializable;

//说说日历用户（已绑定手机）
public class TalkCalContact implements Serializable {

	private String userId;
	private String nickName;
	private String mobile;

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}
}
