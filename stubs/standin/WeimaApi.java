package standin;

/**
 * 替身：Weima 服务器的接口，注册在 StandInServer 上。
 */
class WeimaApi {

	static void register(StandInServer server) {
	}
}
