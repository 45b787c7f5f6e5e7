// Stand-in for the app's back-end, which can't be had: the data every answer is computed from.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads data/cities.txt, readings.txt (a reference week of hourly PM2.5 and the daily weather,
 * looked up by local weekday and hour), app.txt and news.txt, and does the air-quality sums.
 * The files are plain files beside the sources (stubs/server is a test source root, so only
 * classes reach target/test-classes): they are looked for upwards from where this class was
 * loaded from, then from the working directory (the project root under Maven).
 */
final class Data {
	/** Local time of the cities. */
	static final ZoneOffset CN = ZoneOffset.ofHours(8);
	static final String[] LEVEL_NAMES = {"优", "良", "轻度污染", "中度污染", "重度污染", "严重污染"};
	static final int[] LEVEL_COLOURS = {0x00e400, 0xffff00, 0xff7e00, 0xff0000, 0x99004c, 0x7e0023};
	// China's IAQI breakpoints for 24-hour PM2.5 (HJ 633-2012)
	private static final double[] PM_BP = {0, 35, 75, 115, 150, 250, 350, 500};
	private static final double[] AQI_BP = {0, 50, 100, 150, 200, 300, 400, 500};

	static final class City {
		String id, name, group;
		double lat, lng;
		boolean isDefault, available;
	}

	static final class Day {
		int tmin, tmax, humidity;
		String dayWeather, nightWeather, windForce, windDirection;
		int[] pm = new int[24];
	}

	/** stubs/server */
	static final Path HOME = home();
	static final List<City> CITIES = new ArrayList<>();
	static final Map<String, Day[]> WEEK = new HashMap<>();
	static final Map<String, String> APP = new HashMap<>();
	/** id, date, title, excerpt, body */
	static final List<String[]> NEWS = new ArrayList<>();

	static {
		for (String[] f : rows("cities.txt", "\\s+")) {
			City c = new City();
			c.id = f[0];
			c.name = f[1];
			c.group = f[2];
			c.lat = Double.parseDouble(f[3]);
			c.lng = Double.parseDouble(f[4]);
			c.isDefault = f[5].equals("true");
			c.available = f[6].equals("true");
			CITIES.add(c);
		}
		for (String[] f : rows("readings.txt", "\\s+")) {
			Day d = new Day();
			d.tmin = Integer.parseInt(f[2]);
			d.tmax = Integer.parseInt(f[3]);
			d.humidity = Integer.parseInt(f[4]);
			d.dayWeather = f[5];
			d.nightWeather = f[6];
			d.windForce = f[7];
			d.windDirection = f[8];
			for (int h = 0; h < 24; h++) d.pm[h] = Integer.parseInt(f[10 + h]);
			WEEK.computeIfAbsent(f[0], k -> new Day[7])[Integer.parseInt(f[1]) - 1] = d;
		}
		for (String[] f : rows("app.txt", " ", 2)) APP.put(f[0], f[1]);
		NEWS.addAll(rows("news.txt", "\\|"));
	}

	private static Path home() {
		List<Path> starts = new ArrayList<>();
		try {
			starts.add(Paths.get(Data.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception e) {
			// no code source (e.g. a class loader that defines classes from bytes): working dir only
		}
		starts.add(Paths.get(System.getProperty("user.dir")));
		for (Path s : starts) {
			for (Path p = s.toAbsolutePath(); p != null; p = p.getParent()) {
				Path h = p.resolve("stubs/server");
				if (Files.isRegularFile(h.resolve("standin/server/data/cities.txt"))) return h;
			}
		}
		throw new IllegalStateException("stubs/server/standin/server/data not found from " + starts);
	}

	private static List<String[]> rows(String file, String sep) {
		return rows(file, sep, 0);
	}

	private static List<String[]> rows(String file, String sep, int limit) {
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(HOME.resolve("standin/server/data/" + file), StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split(sep, limit));
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	static City city(String id) {
		for (City c : CITIES) if (c.id.equals(id)) return c;
		return null;
	}

	/** The city nearest to a position (the first city when none is known: the app sends 0,0). */
	static City nearest(String lat, String lng) {
		City best = CITIES.get(0);
		try {
			double la = Double.parseDouble(lat), ln = Double.parseDouble(lng), min = Double.MAX_VALUE;
			if (la == 0 && ln == 0) return best;
			for (City c : CITIES) {
				double d = Math.pow(la - c.lat, 2) + Math.pow(ln - c.lng, 2);
				if (d < min) {
					min = d;
					best = c;
				}
			}
		} catch (RuntimeException e) {
			// no position sent
		}
		return best;
	}

	/** The local hour an instant falls in. */
	static LocalDateTime hour(Instant t) {
		return LocalDateTime.ofInstant(t, CN).truncatedTo(ChronoUnit.HOURS);
	}

	static Instant instant(LocalDateTime local) {
		return local.toInstant(CN);
	}

	/** The app's day runs from 06:00 to 06:00 (Helper.getDateString). */
	static LocalDate displayDay(LocalDateTime t) {
		return t.getHour() < 6 ? t.toLocalDate().minusDays(1) : t.toLocalDate();
	}

	static Day day(City c, LocalDate date) {
		return WEEK.get(c.id)[date.getDayOfWeek().getValue() - 1];
	}

	static int pm(City c, LocalDateTime t) {
		return day(c, t.toLocalDate()).pm[t.getHour()];
	}

	/** Mean PM2.5 of the given number of hours from a local hour on. */
	static int mean(City c, LocalDateTime from, int hours) {
		double sum = 0;
		for (int i = 0; i < hours; i++) sum += pm(c, from.plusHours(i));
		return (int)Math.round(sum / hours);
	}

	static int aqi(double pm) {
		for (int i = 1; i < PM_BP.length; i++) {
			if (pm <= PM_BP[i]) {
				return (int)Math.ceil((AQI_BP[i] - AQI_BP[i - 1]) / (PM_BP[i] - PM_BP[i - 1]) * (pm - PM_BP[i - 1]) + AQI_BP[i - 1]);
			}
		}
		return 500;
	}

	/** Levels 1-6 by the AQI bands 50/100/150/200/300. */
	static int level(int aqi) {
		int[] tops = {50, 100, 150, 200, 300};
		for (int i = 0; i < tops.length; i++) if (aqi <= tops[i]) return i + 1;
		return 6;
	}

	static int pmLevel(double pm) {
		return level(aqi(pm));
	}

	static String levelName(int level) {
		return LEVEL_NAMES[level - 1];
	}

	/** Query-string settings such as p=1,1,0,0,0: does the user count as sensitive (any of the four yes/no answers)? */
	static boolean sensitive(String p) {
		String[] c = p.split(",");
		for (int i = 0; i < Math.min(4, c.length); i++) if (c[i].trim().equals("1")) return true;
		return false;
	}

	static String advice(int level, String p) {
		if (level <= 2) return "适宜户外活动";
		return sensitive(p) ? "敏感人群请减少外出，外出佩戴口罩" : "减少长时间户外活动";
	}
}
