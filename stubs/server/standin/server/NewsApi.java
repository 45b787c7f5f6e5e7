// Stand-in for the app's back-end, which can't be had: the news feed of news.feedhost.example
// (HTTPS) and its article pages, from data/news.txt; empty while the system property
// standin.server.news.empty is "true", a server error while standin.server.news.down is.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static standin.server.Json.obj;

final class NewsApi {

	static Http.Reply handle(Http.Request r) {
		if (r.path.equals("/feed/") && r.get("feed").equals("json")) {
			if (Boolean.getBoolean("standin.server.news.down")) return new Http.Reply(503, "text/plain", "down".getBytes());
			// A run serves an empty feed by setting the system property standin.server.news.empty=true.
			List<String[]> news = Boolean.getBoolean("standin.server.news.empty") ? new ArrayList<>() : new ArrayList<>(Data.NEWS);
			news.sort(Comparator.comparing((String[] a) -> a[1]).reversed());
			List<Json> feed = new ArrayList<>();
			for (String[] a : news) {
				feed.add(obj("id", Integer.parseInt(a[0]), "title", a[2], "excerpt", a[3], "date", a[1],
						"permalink", "https://news.feedhost.example/article/" + a[0] + "/"));
			}
			return Http.Reply.json(Json.arr(feed));
		}
		for (String[] a : Data.NEWS) {
			if (r.path.equals("/article/" + a[0] + "/")) {
				return Http.Reply.page(Http.escape(a[2]), "<p>" + a[1] + "</p><p>"
						+ String.join("</p><p>", Http.escape(a[4]).split("/")) + "</p>");
			}
		}
		return null;
	}
}
