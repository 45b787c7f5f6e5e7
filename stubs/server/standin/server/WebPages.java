// Stand-in for the app's back-end, which can't be had: the web pages the app's WebViews and
// shares open (survey and intake advice on 21443, share landing pages and downloads on port 80).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class WebPages {

	static Http.Reply handle(Http.Request r) throws IOException {
		String version = Data.APP.get("version");
		switch (r.path) {
			case "/survey.php":
				return survey(r);
			case "/index.php":
				return advice(r);
			case "/friends.html":
			case "/moments.html":
			case "/prize.html":
				// a friend arriving through a user's share counts for that user's red pocket
				if (!r.get("referrer").isEmpty()) BackEnd.keep("referral", r.get("referrer") + "@" + PrizeApi.week(Instant.now()));
				List<String> names = new ArrayList<>();
				for (Data.City c : Data.CITIES) names.add(c.name);
				return Http.Reply.page("空气质量 " + version, "<p>实时PM2.5与空气质量预报，覆盖" + String.join("、", names)
						+ "。</p><p><a href=\"http://dl.aqi-app.example/apk/airquality-" + version + ".apk\">下载安装</a></p>");
			default:
				if (r.path.equals("/apk/airquality-" + version + ".apk")) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try (ZipOutputStream zip = new ZipOutputStream(out)) {
						zip.putNextEntry(new ZipEntry("version.txt"));
						zip.write(version.getBytes(StandardCharsets.US_ASCII));
					}
					return new Http.Reply(200, "application/vnd.android.package-archive", out.toByteArray());
				}
				// share images: /img/<city>-<level>.jpg in the colour of the level
				String[] img = r.path.matches("/img/[a-z]+-[1-6]\\.jpg") ? r.path.substring(5, r.path.length() - 4).split("-") : null;
				if (img == null || Data.city(img[0]) == null) return null;
				return new Http.Reply(200, "image/jpeg", Http.image("jpg", 480, Integer.parseInt(img[1])));
		}
	}

	private static Http.Reply survey(Http.Request r) {
		if (r.method.equals("POST")) {
			BackEnd.keep("survey", r.params.toString());
			return Http.Reply.page("谢谢参与", "<p>已有 " + BackEnd.kept("survey").size() + " 人参与本次调查。</p>");
		}
		Data.City c = Data.nearest(r.get("lat"), r.get("lng"));
		int aqi = Data.aqi(Data.pm(c, Data.hour(Instant.now())));
		return Http.Reply.page("空气与出行调查", "<p>" + c.name + "现在空气" + Data.levelName(Data.level(aqi)) + "（AQI " + aqi + "）。</p>"
				+ "<form method=\"post\" action=\"survey.php\"><input type=\"hidden\" name=\"uuid\" value=\"" + Http.escape(r.get("uuid")) + "\">"
				+ "<p>今天你会因为空气调整出行吗？<label><input type=\"radio\" name=\"q1\" value=\"1\">会</label>"
				+ "<label><input type=\"radio\" name=\"q1\" value=\"0\">不会</label></p>"
				+ "<p>你在户外会佩戴口罩吗？<label><input type=\"radio\" name=\"q2\" value=\"1\">会</label>"
				+ "<label><input type=\"radio\" name=\"q2\" value=\"0\">不会</label></p>"
				+ "<p><button type=\"submit\">提交</button></p></form>");
	}

	/** Advice for an intake result: avg is U = 0.36 x W x PM2.5 per hour (CalculateIntakeTask). */
	private static Http.Reply advice(Http.Request r) {
		double avg = num(r.get("avg")), total = num(r.get("total"));
		Data.City c = Data.city(r.get("city"));
		if (c == null) c = Data.nearest(r.get("lat"), r.get("lng"));
		// the air breathed (avg / 0.36) and the city's air of the last 24 hours
		int breathed = Data.pmLevel(avg / 0.36);
		LocalDateTime t = Data.hour(Instant.now());
		int cityAvg = Data.mean(c, t.minusHours(23), 24);
		int level = Data.pmLevel(cityAvg);
		int reached = 0;
		for (double s : CityApi.scale(Data.CITIES)) if (avg >= s) reached++;
		StringBuilder b = new StringBuilder("<p>今天你已吸入PM2.5约 " + Math.round(total) + " 微克，平均每小时 "
				+ String.format("%.1f", avg) + " 微克，多于全国 " + Math.max(0, (reached - 1) * 10) + "% 的人，相当于一直呼吸“"
				+ Data.levelName(breathed) + "”级的空气（" + c.name + "24小时PM2.5平均 " + cityAvg + "）。</p><ul>");
		int tips = b.length();
		if (level >= 3 && num(r.get("mask")) < 0.5) b.append("<li>外出请佩戴防霾口罩。</li>");
		if (breathed >= 2 && num(r.get("purifier")) < 0.5) b.append("<li>在室内开启空气净化器。</li>");
		if (level >= 3 && num(r.get("outdoor")) >= 2) b.append("<li>减少在户外停留的时间。</li>");
		if (level >= 3 && Data.sensitive(r.get("pp"))) b.append("<li>你属于敏感人群，请格外注意防护。</li>");
		if (b.length() == tips) b.append("<li>继续保持良好的防护习惯。</li>");
		return Http.Reply.page("健康建议", b.append("</ul>").toString());
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
