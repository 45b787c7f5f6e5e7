// Stand-in for the app's back-end, which can't be had: the app API (server prefix
// UserPreferences.getServer(), port 15443) and the update check of app.aqi-app.example.
package standin.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.server.Json.obj;

final class CityApi {
	/** The app's sessions: morning 06-12, afternoon 12-18, night 18-06. */
	private static final String[] SESSIONS = {"上午", "下午", "夜间"};
	private static final String[] DAYS = {"今天", "明天", "后天"};
	private static final Json OK = obj("status", "ok");

	static Http.Reply handle(Http.Request r) {
		Instant now = Instant.now();
		Matcher m;
		if (r.path.equals("/v1.6/app/data/cities")) return Http.Reply.json(cityList());
		if ((m = match("/v1\\.6/app/data/city/([^/]+)(/simple|/weather|/historical/12am)?", r.path)) != null
				|| (m = match("/v1\\.6/app/acc/([^/]+)/intake(/scale)", r.path)) != null) {
			Data.City c = Data.city(m.group(1));
			if (c == null) return null;
			String part = m.group(2) == null ? "" : m.group(2);
			switch (part) {
				case "/simple": return Http.Reply.json(simple(c, now));
				case "/weather": return Http.Reply.json(weather(c, now));
				case "/historical/12am": return Http.Reply.json(historical(c, now));
				case "/scale": return Http.Reply.json(obj("data", obj("scale", obj("local", scale(List.of(c)), "china", scale(Data.CITIES)))));
				default: return Http.Reply.json(cityData(c, now, r.get("p")));
			}
		}
		if ((m = match("/v1\\.6/app/vote/([^/]+)", r.path)) != null && Data.city(m.group(1)) != null) {
			if (r.method.equals("POST")) {
				BackEnd.keep("vote:" + m.group(1), String.valueOf(Integer.parseInt(r.get("value").trim())));
				return Http.Reply.json(obj("status", "ok", "data", votes(m.group(1))));
			}
			return Http.Reply.json(obj("data", votes(m.group(1))));
		}
		if (match("/v1\\.6/app/acc/[^/]+/intake", r.path) != null) {
			BackEnd.keep("intake", r.query);
			return Http.Reply.json(OK);
		}
		if (r.path.equals("/v1.6/app/promotion/intro")) return Http.Reply.json(campaign(r, now));
		if ((m = match("/v1\\.6/app/promotion/image/promo-\\d+-([1-6])-\\d\\.png", r.path)) != null) {
			return new Http.Reply(200, "image/png", Http.image("png", 480, Integer.parseInt(m.group(1))));
		}
		if (r.path.equals("/v1/app/system/android/update")) {
			String v = Data.APP.get("version");
			return Http.Reply.json(obj("version", v, "force_update", Data.APP.get("force_update"),
					"sdk_version", Data.APP.get("sdk_version"),
					"apk", obj("url", "http://dl.aqi-app.example/apk/airquality-" + v + ".apk")));
		}
		if (r.path.equals("/v1.6/app/feedback") && r.method.equals("POST")) {
			BackEnd.keep("feedback", r.get("content"));
			return Http.Reply.json(OK);
		}
		if (r.path.equals("/v1.6/app/track")) {
			BackEnd.keep("track", r.query);
			return Http.Reply.json(obj("status", "OK"));
		}
		return null;
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	/** Shape of assets/default_cities.txt: groups in the data file's order, popular first. */
	static Json cityList() {
		Map<String, List<Json>> groups = new LinkedHashMap<>();
		for (Data.City c : Data.CITIES) {
			groups.computeIfAbsent(c.group, g -> new ArrayList<>()).add(obj("id", c.id, "name", c.name,
					"default", String.valueOf(c.isDefault), "available", String.valueOf(c.available),
					"center", obj("coordinates", List.of(c.lng, c.lat))));
		}
		List<Json> data = new ArrayList<>();
		groups.forEach((g, cities) -> data.add(obj("group", g, "cities", cities)));
		return obj("data", data);
	}

	/** City data read by CityInfoFragment/FragmentCurrent/FragmentFuture; p = personal choices. */
	static Json cityData(Data.City c, Instant now, String p) {
		LocalDateTime t = Data.hour(now);
		LocalDate today = Data.displayDay(t);
		int session = session(t);
		int pmNow = Data.pm(c, t);
		int avg = Data.mean(c, t.minusHours(23), 24);
		int aqi = Data.aqi(pmNow);
		int level = Data.level(aqi);
		int avgLevel = Data.pmLevel(avg);
		Data.Day d = Data.day(c, t.toLocalDate());
		boolean daytime = t.getHour() >= 6 && t.getHour() < 18;

		List<Json> extras = new ArrayList<>();
		for (int k = 1; k <= 2; k++) {
			int a = sessionMean(c, today, session + k);
			extras.add(obj("display_name", sessionName(session + k), "pm25_avg", a, "pm25_avg_level", Data.pmLevel(a),
					"desc", Data.levelName(Data.pmLevel(a))));
		}
		Json current = obj(
				// UTC, read by character position; the app adds 8 hours
				"timestamp", Data.instant(t).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
				"display_name", sessionName(session),
				"aqi_value", aqi, "aqi_level", level, "aqi_text", Data.levelName(level),
				"aqi_pollutant", aqi > 50 ? "PM2.5" : "无",
				"pm25_avg", avg, "pm25_avg_level", avgLevel,
				"pm25_now", pmNow, "pm25_now_level", Data.pmLevel(pmNow),
				"desc", Data.levelName(avgLevel),
				"weather_text", daytime ? d.dayWeather : d.nightWeather,
				"temp", obj("text", temperature(d, t.getHour()) + "℃"),
				"humidity", d.humidity,
				"extras", extras,
				"notices", notices(c, DAYS[0], level, d),
				"sentence", obj("id", c.id + "-" + t.format(DateTimeFormatter.ofPattern("yyyyMMddHH")),
						"text", c.name + sessionName(session) + "AQI " + aqi + "，" + Data.levelName(level) + "，" + Data.advice(level, p) + "。",
						"share_text", c.name + "现在的空气：" + Data.levelName(level) + "（AQI " + aqi + "，PM2.5 " + pmNow + "）",
						"level", level));

		List<Json> days = new ArrayList<>();
		for (int k = 1; k <= 2; k++) {
			LocalDate date = today.plusDays(k);
			Data.Day f = Data.day(c, date);
			int a = dayMean(c, date);
			days.add(obj("pm25_avg", a, "pm25_avg_level", Data.pmLevel(a), "desc", Data.levelName(Data.pmLevel(a)),
					"temp", obj("text", f.tmin + "~" + f.tmax + "℃"), "humidity", f.humidity,
					"notices", notices(c, DAYS[k], Data.pmLevel(a), f)));
		}
		int tomorrow = dayMean(c, today.plusDays(1));
		int tl = Data.pmLevel(tomorrow);
		Json predictions = obj(
				"sentence", obj("id", c.id + "-" + today.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE),
						"text", "明天" + c.name + "PM2.5平均" + tomorrow + "，" + Data.levelName(tl) + "，" + Data.advice(tl, p) + "。",
						"share_text", "明天" + c.name + "的空气：" + Data.levelName(tl) + "（PM2.5 " + tomorrow + "）",
						"level", tl),
				"data", days);
		return obj("data", obj(c.id, obj("city", c.name, "current", current, "predictions", predictions)));
	}

	/** A day's notices, from its level and weather; the icon names the app's notice_N drawables. */
	static List<Json> notices(Data.City c, String day, int level, Data.Day d) {
		String weather = d.dayWeather + d.nightWeather;
		List<Json> l = new ArrayList<>();
		if (level >= 4) l.add(notice(1, "口罩", c, day, "外出请佩戴口罩"));
		if (level >= 3) l.add(notice(2, "运动", c, day, "空气污染，减少户外运动"));
		if (level >= 5) l.add(notice(3, "净化", c, day, "关好门窗，开启空气净化器"));
		if (level == 1) l.add(notice(4, "通风", c, day, "空气清新，适合开窗通风"));
		if (weather.contains("雨")) l.add(notice(5, "雨具", c, day, "有雨，出门记得带伞"));
		if (weather.contains("雪")) l.add(notice(6, "路滑", c, day, "有雪，出行注意路滑"));
		if (weather.contains("雾") || weather.contains("霾")) l.add(notice(7, "慢行", c, day, "能见度低，驾车慢行"));
		if (d.tmax >= 30) l.add(notice(8, "防暑", c, day, "最高" + d.tmax + "℃，注意防暑"));
		if (d.tmin <= 0) l.add(notice(9, "保暖", c, day, "最低" + d.tmin + "℃，注意保暖"));
		if (d.humidity < 35) l.add(notice(10, "干燥", c, day, "湿度" + d.humidity + "%，多喝水"));
		return l;
	}

	private static Json notice(int n, String tag, Data.City c, String day, String text) {
		return obj("code", "N" + n, "icon", "notice_" + n + ".png", "desc", "【" + tag + "】" + day + text + "！",
				"share_text", c.name + day + text);
	}

	/** AQIDataSimple, read by the photo editor. */
	static Json simple(Data.City c, Instant now) {
		LocalDateTime t = Data.hour(now);
		LocalDate today = Data.displayDay(t);
		int aqi = Data.aqi(Data.pm(c, t));
		int level = Data.level(aqi);
		List<Json> sessions = new ArrayList<>();
		for (int k = 1; k <= 3; k++) {
			int l = Data.pmLevel(sessionMean(c, today, session(t) + k));
			sessions.add(obj("session", sessionName(session(t) + k), "level", l, "desc", Data.levelName(l)));
		}
		List<Json> daily = new ArrayList<>();
		for (int k = 0; k <= 2; k++) {
			int l = Data.pmLevel(dayMean(c, today.plusDays(k)));
			daily.add(obj("day", DAYS[k], "level", l, "desc", Data.levelName(l)));
		}
		Json current = obj("date", t.getMonthValue() + "月" + t.getDayOfMonth() + "日 " + String.format("%02d:00", t.getHour()),
				"aqi", String.valueOf(aqi), "primary", aqi > 50 ? "PM2.5" : "无", "desc", Data.levelName(level), "level", level);
		return obj("data", obj("city", obj("code", c.id), "timestamp", Data.instant(t).getEpochSecond(),
				"current", current, "sessions", sessions, "daily", daily));
	}

	/** WEATHER_DATA of WeatherPageActivity: today's weather and the next three days. */
	static Json weather(Data.City c, Instant now) {
		LocalDateTime t = Data.hour(now);
		LocalDate today = Data.displayDay(t);
		List<Json> forecast = new ArrayList<>();
		for (int k = 1; k <= 3; k++) {
			LocalDate date = today.plusDays(k);
			forecast.add(obj(weatherKeys(Data.day(c, date), Data.instant(date.atTime(12, 0)).getEpochSecond())));
		}
		List<Object> kv = new ArrayList<>(List.of(weatherKeys(Data.day(c, today), Data.instant(t).getEpochSecond())));
		kv.add("forecast");
		kv.add(forecast);
		return obj("data", obj("weather", obj(kv.toArray())));
	}

	private static Object[] weatherKeys(Data.Day d, long timestamp) {
		return new Object[] {"timestamp", String.valueOf(timestamp),
				"tempmin", String.valueOf(d.tmin), "tempmax", String.valueOf(d.tmax),
				"day_weather", d.dayWeather, "night_weather", d.nightWeather,
				"day_wind_force", d.windForce, "night_wind_force", d.windForce,
				"day_wind_direction", d.windDirection, "night_wind_direction", d.windDirection};
	}

	/** Hourly PM2.5 from local midnight to the current hour, oldest first. */
	static Json historical(Data.City c, Instant now) {
		LocalDateTime t = Data.hour(now);
		List<Json> l = new ArrayList<>();
		for (LocalDateTime h = t.toLocalDate().atStartOfDay(); !h.isAfter(t); h = h.plusHours(1)) {
			l.add(obj("value", Data.pm(c, h), "timestamp", Data.instant(h).getEpochSecond()));
		}
		return obj("data", obj("pm2_5", l));
	}

	/**
	 * Thresholds of the hourly intake U = 0.36 x W x PM2.5 (CalculateIntakeTask) over every
	 * reading of the cities, for W = 0.67 (indoors, no purifier): 0, then the 10th to 100th
	 * percentile, so that counting the thresholds reached gives the percentage.
	 */
	static List<Double> scale(List<Data.City> cities) {
		List<Double> u = new ArrayList<>();
		for (Data.City c : cities) {
			for (Data.Day d : Data.WEEK.get(c.id)) {
				for (int v : d.pm) u.add(0.36 * 0.67 * v);
			}
		}
		Collections.sort(u);
		List<Double> s = new ArrayList<>(List.of(0.0));
		for (int i = 1; i <= 10; i++) s.add(Math.round(u.get((int)Math.ceil(u.size() * i / 10.0) - 1) * 100) / 100.0);
		return s;
	}

	private static Json votes(String cityId) {
		List<Integer> votes = BackEnd.votes(cityId);
		double sum = 0;
		for (int v : votes) sum += v;
		return obj("total", votes.size(), "average", votes.isEmpty() ? 0 : (int)Math.round(sum / votes.size()));
	}

	private static Json campaign(Http.Request r, Instant now) {
		LocalDateTime t = Data.hour(now);
		Data.City c = Data.nearest(r.get("lat"), r.get("lng"));
		String id = "promo-" + t.format(DateTimeFormatter.BASIC_ISO_DATE);
		int today = Data.pmLevel(Data.mean(c, t.minusHours(23), 24));
		int tomorrow = Data.pmLevel(dayMean(c, Data.displayDay(t).plusDays(1)));
		String src = r.base + "/v1.6/app/promotion/image/" + id;
		return obj("uuid", id, "images", List.of(
				obj("src", src + "-" + today + "-1.png", "url", "https://survey.sharehub.example:21443/survey.php"),
				obj("src", src + "-" + tomorrow + "-2.png", "url", "")));
	}

	private static int session(LocalDateTime t) {
		int h = t.getHour();
		return h < 6 || h >= 18 ? 2 : h < 12 ? 0 : 1;
	}

	/** Name of the n-th session counted from this morning, e.g. 4 = "明天下午". */
	private static String sessionName(int n) {
		return DAYS[n / 3] + SESSIONS[n % 3];
	}

	private static int sessionMean(Data.City c, LocalDate today, int n) {
		return Data.mean(c, today.plusDays(n / 3).atTime(6 + 6 * (n % 3), 0), n % 3 == 2 ? 12 : 6);
	}

	private static int dayMean(Data.City c, LocalDate date) {
		return Data.mean(c, date.atStartOfDay(), 24);
	}

	/** Between the day's low at 05:00 and high at 14:00. */
	private static int temperature(Data.Day d, int h) {
		double x = h >= 5 && h <= 14 ? (1 - Math.cos(Math.PI * (h - 5) / 9)) / 2 : (1 + Math.cos(Math.PI * ((h + 10) % 24) / 15)) / 2;
		return (int)Math.round(d.tmin + (d.tmax - d.tmin) * x);
	}
}
