/*
 * Read-only details of one resource: media paths, an introduction, a favourite flag kept as the
 * string "1" or "0", and a related-video list that stays null unless filled.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * 资源详情
 */
public class DetailResourceEntity {
	private String isFavor;// 1:已收藏，0：未收藏
	private String picPath;// 资源图片路径
	private String videoPath;// 视频路径
	private String introduce;// 资源简介
	private List<RecommentVideo> recomentList;// 相关推荐

	public String getIsFavor() {
		return isFavor;
	}

	public String getPicPath() {
		return picPath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getIntroduce() {
		return introduce;
	}

	public List<RecommentVideo> getRecomentList() {
		return recomentList;
	}
}
