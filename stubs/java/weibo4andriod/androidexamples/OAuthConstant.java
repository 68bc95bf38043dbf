// Stand-in for the weibo4andriod example's OAuthConstant: the one shared Weibo client.
package weibo4andriod.androidexamples;

import weibo4andriod.Weibo;

public class OAuthConstant {
	private static OAuthConstant instance = null;
	private Weibo weibo = new Weibo();

	private OAuthConstant() {
	}

	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public Weibo getWeibo() {
		return weibo;
	}
}
