/*
 * Holds a user's profile as parsed from the server reply, plus roster presence that is set locally
 * when the user appears as a contact. Most fields have getters only; jid, userName, name, email
 * and signature can also be set, as can the two roster fields. It implements Parcelable so
 * instances can travel in Intents and Bundles: writeToParcel and the private Parcel constructor
 * handle every field, the transient ones too, in one fixed order, and CREATOR ties the two
 * together.
 */
package com.talbetec.modle;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Presence;

/**
 * 用户信息：服务器返回的个人资料（Gson），也用作好友列表中的联系人
 */
public class UserEntity implements Parcelable {

	private String jid;
	private String userName;// 用户帐号
	private String name;// 姓名
	private String email;
	private String portrait;// 头像
	private String signature;// 签名
	/**
	 * An int that defaults to 0, none of the listed roles, when the reply omits it.
	 */
	private int role;// 1学生 2老师 3家长
	private String sex;// "0"男 "1"女
	private String age;
	private String birthday;
	private String schoolname;
	private String deptName;// 班级
	private String focus;// 关注领域id
	private String focusStr;// 关注领域名称
	private String interestIds;// 兴趣班id
	private String interestNames;// 兴趣班名称
	// 花名册状态，服务器不返回
	private transient Presence.Type status;
	/**
	 * transient keeps Gson from reading or writing these two fields, but the Parcel code below
	 * still carries them.
	 */
	private transient boolean available;

	public UserEntity() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a Parcel has no field names, so
	 * a new field must be added at the same position in both methods.
	 */
	private UserEntity(Parcel in) {
		jid = in.readString();
		userName = in.readString();
		name = in.readString();
		email = in.readString();
		portrait = in.readString();
		signature = in.readString();
		role = in.readInt();
		sex = in.readString();
		age = in.readString();
		birthday = in.readString();
		schoolname = in.readString();
		deptName = in.readString();
		focus = in.readString();
		focusStr = in.readString();
		interestIds = in.readString();
		interestNames = in.readString();
		// status travels as its enum name or as null; valueOf restores it, so "available" becomes
		// Presence.Type.available.
		String type = in.readString();
		status = type == null ? null : Presence.Type.valueOf(type);
		// available travels as an int, 1 for true and 0 for false.
		available = in.readInt() == 1;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getRole() {
		return role;
	}

	public String getSex() {
		return sex;
	}

	public String getAge() {
		return age;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getSchoolname() {
		return schoolname;
	}

	public String getDeptName() {
		return deptName;
	}

	public String getFocus() {
		return focus;
	}

	public String getFocusStr() {
		return focusStr;
	}

	public String getInterestIds() {
		return interestIds;
	}

	public String getInterestNames() {
		return interestNames;
	}

	public Presence.Type getStatus() {
		return status;
	}

	public void setStatus(Presence.Type status) {
		this.status = status;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jid);
		dest.writeString(userName);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(portrait);
		dest.writeString(signature);
		dest.writeInt(role);
		dest.writeString(sex);
		dest.writeString(age);
		dest.writeString(birthday);
		dest.writeString(schoolname);
		dest.writeString(deptName);
		dest.writeString(focus);
		dest.writeString(focusStr);
		dest.writeString(interestIds);
		dest.writeString(interestNames);
		dest.writeString(status == null ? null : status.name());
		dest.writeInt(available ? 1 : 0);
	}

	/**
	 * Parcelable requires this public static field; Android uses it to rebuild single UserEntity
	 * objects through the private constructor, and arrays of them.
	 */
	public static final Parcelable.Creator<UserEntity> CREATOR = new Parcelable.Creator<UserEntity>() {
		@Override
		public UserEntity createFromParcel(Parcel source) {
			return new UserEntity(source);
		}

		@Override
		public UserEntity[] newArray(int size) {
			return new UserEntity[size];
		}
	};
}
