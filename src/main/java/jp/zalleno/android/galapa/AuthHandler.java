package jp.zalleno.android.galapa;

/**
 * ブラウザ認証ハンドラ
 */
public interface AuthHandler {
	/**
	 * ユーザ名、パスワード設定
	 * 
	 * @param username
	 * @param password
	 */
	void setUsernamePassword(String username, String password);
	
	/**
	 * キャンセル
	 */
	void cancel();
	
	/**
	 * REALM文字列の取得
	 * @return REALM文字列
	 */
	String getRealm();
}
