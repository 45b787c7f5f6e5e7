// Stand-in for the app's back-end, which can't be had: the prize server (UserPreferences
// getPrizeServer(), port 16443, under each prize.*.example name the code uses).
package standin.server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static standin.server.Json.obj;

/**
 * A user wins the week's red pocket once prize_goal friends opened the share page with their
 * referrer id (WebPages counts those visits); the counter restarts each Monday 00:00 (UTC+8).
 */
final class PrizeApi {

	static Http.Reply handle(Http.Request r) {
		Instant now = Instant.now();
		String uuid = r.get("uuid");
		int goal = Integer.parseInt(Data.APP.get("prize_goal"));
		int friends = friends(uuid, now);
		switch (r.path) {
			case "/prize/get_prize_status":
				return Http.Reply.json(obj("prize_enabled", Integer.parseInt(Data.APP.get("prize_enabled")),
						"prize_reset_time", resetTime(now),
						"won_prize", friends >= goal ? 1 : 0,
						"won_prize_url", r.base + "/main/prize_register?week=" + week(now),
						"winner_url", r.base + "/main/winners",
						"show_personalize", BackEnd.kept("launch").contains(uuid) ? 0 : 1,
						"counter", friends,
						"share_text", String.format(Data.APP.get("share_text"), Data.nearest(r.get("lat"), r.get("lng")).name),
						"share_url", "http://dl.downloads.example/prize.html"));
			case "/share/get_items":
				return Http.Reply.json(obj("data", items(Data.nearest(r.get("lat"), r.get("lng")), now)));
			case "/main/report_launch":
				if (!r.method.equals("POST")) return null;
				BackEnd.keep("launch", uuid);
				return Http.Reply.json(obj("status", "ok"));
			case "/main/prize_info":
				return Http.Reply.page("好友红包", "<p>本周已有 " + friends + " 位好友通过你的分享来到空气质量，满 " + goal
						+ " 位即可领取红包。</p><p>" + (friends >= goal ? "恭喜，你已获得本周红包！" : "还差 " + (goal - friends) + " 位。")
						+ "</p><p>活动将于 " + resetTime(now) + " 重新计数。</p>");
			case "/main/prize_register":
				if (friends < goal) return Http.Reply.page("领取红包", "<p>本周还差 " + (goal - friends) + " 位好友。</p>");
				return Http.Reply.page("领取红包", "<form method=\"post\" action=\"/main/prize_register_success\">"
						+ "<input type=\"hidden\" name=\"uuid\" value=\"" + Http.escape(uuid) + "\">"
						+ "<p>姓名 <input name=\"name\"></p><p>手机 <input name=\"phone\" type=\"tel\"></p>"
						+ "<p><button type=\"submit\">提交</button></p></form>");
			case "/main/prize_register_success":
				BackEnd.keep("registered", uuid);
				return Http.Reply.page("登记成功", "<p>" + Http.escape(r.get("name")) + "，红包将在本周内发放。</p>");
			case "/main/winners":
				Set<String> winners = new LinkedHashSet<>(BackEnd.kept("registered"));
				StringBuilder b = new StringBuilder("<p>已有 " + winners.size() + " 位用户领取红包</p><ul>");
				for (String w : winners) b.append("<li>").append(Http.escape(w.substring(0, Math.min(4, w.length())))).append("****</li>");
				return Http.Reply.page("获奖名单", b.append("</ul>").toString());
			default:
				return null;
		}
	}

	/** Monday of this week (UTC+8). */
	static LocalDate week(Instant now) {
		return Data.hour(now).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
	}

	private static String resetTime(Instant now) {
		return week(now).plusDays(7).atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private static int friends(String uuid, Instant now) {
		int n = 0;
		for (String v : BackEnd.kept("referral")) if (v.equals(uuid + "@" + week(now))) n++;
		return n;
	}

	/** A link card with the city's air now (type 1, icon inline) and tomorrow's as an image (type 2). */
	private static List<Json> items(Data.City c, Instant now) {
		LocalDateTime t = Data.hour(now);
		int aqi = Data.aqi(Data.pm(c, t));
		int level = Data.level(aqi);
		int tomorrow = Data.mean(c, Data.displayDay(t).plusDays(1).atStartOfDay(), 24);
		int tl = Data.pmLevel(tomorrow);
		return List.of(
				obj("type", 1, "rank", 1, "url", "http://dl.sharehub.example/friends.html",
						"content", c.name + "现在AQI " + aqi + "，" + Data.levelName(level) + "。用空气质量随时查看身边的空气",
						"icon", "share_" + c.id + "_" + level + ".png",
						"icon_data", Base64.getEncoder().encodeToString(Http.image("png", 96, level))),
				obj("type", 2, "rank", 2, "url", "http://dl.sharehub.example/moments.html",
						"content", "明天" + c.name + "PM2.5平均" + tomorrow + "，" + Data.levelName(tl),
						"image", "http://dl.prizeapp.example/img/" + c.id + "-" + tl + ".jpg"));
	}
}
