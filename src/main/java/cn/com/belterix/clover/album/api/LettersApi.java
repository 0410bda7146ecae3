package cn.com.belterix.clover.album.api;

import cn.com.belterix.exception.HttpException;

/**
 * 说明：私信API接口
 */
public interface LettersApi {
	//私信列表, readed below 0 lists all letters
	String loadLetters(int page, int limit, int readed) throws HttpException;
}
