package standin;

/**
 * 替身：Weibo 服务器的接口，注册在 StandInServer 上。
 */
class WeiboApi {

	static void register(StandInServer server) {
	}
}
