package co.melnoria.components.license;

/**
 * Built only through create. credentials is package-visible so LicenseClient can read it.
 */
public final class LicenseRequest {
	private String licenseUrl;
	String credentials;
	private String version;

	/**
	 * The result is base + "/license/scan_module/" + version, so a base that ends in "/" gives a
	 * double slash.
	 */
	public final String getScanUrl() {
		return licenseUrl.concat("/license/scan_module/").concat(version);
	}

	private LicenseRequest() {
	}

	public static LicenseRequest create(String licenseUrl, String credentials, String version) {
		LicenseRequest lcr = new LicenseRequest();
		lcr.licenseUrl = licenseUrl;
		lcr.credentials = credentials;
		lcr.version = version;
		return lcr;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LicenseRequest [");
		if (licenseUrl != null) {
			builder.append("licenseUrl=").append(licenseUrl).append(", ");
		}
		if (credentials != null) {
			builder.append("credentials=").append(credentials).append(", ");
		}
		if (version != null) {
			builder.append("version=").append(version);
		}
		builder.append("]");
		return builder.toString();
	}

}
