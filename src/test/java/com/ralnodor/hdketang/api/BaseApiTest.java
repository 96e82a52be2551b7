/*
 * Checks the address rules of BaseApi.buildUrl and the error-body test BaseApi.isErrorAnswer on
 * plain Domain objects, with no network involved. One test replaces the static
 * AppConfig.backupHost and puts the saved value back in a finally block, so tests that run later
 * still see the configured host.
 */
package com.ralnodor.hdketang.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.util.AppConfig;
import com.valrivel.common.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Addresses are the host of the current user's service area (Domain) plus the path resource: the business
 * host (api_url) gets ":80" when it names no port, the other services keep their host as given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class BaseApiTest {

	/**
	 * Each service gets its own host, so a service mapped to the wrong field shows up as the wrong
	 * host. Only sso names a port and ends in a slash, and the SSO case expects that slash joined
	 * to "/sso/x?data=1" without doubling it.
	 */
	private static Domain domain() {
		Domain d = new Domain();
		d.setApi_url("http://api.school.test");
		d.setSso_url("http://sso.school.test:8081/");
		d.setTms_url("http://tms.school.test");
		d.setTqms_url("http://tqms.school.test");
		d.setPls_url("http://pls.school.test");
		d.setUpload_url("http://upload.school.test");
		return d;
	}

	@Test
	public void eachHostVariantUsesItsServiceOfTheDomain() {
		Domain d = domain();
		assertEquals("http://api.school.test:80/a/b", BaseApi.buildUrl(d, BaseApi.Host.API, "/a/b"));
		assertEquals("http://sso.school.test:8081/sso/x?data=1", BaseApi.buildUrl(d, BaseApi.Host.SSO, "/sso/x?data=1"));
		// The path "t" has no leading slash, yet the expected address has exactly one slash
		// between host and path.
		assertEquals("http://tms.school.test/t", BaseApi.buildUrl(d, BaseApi.Host.TMS, "t"));
		assertEquals("http://tqms.school.test/q", BaseApi.buildUrl(d, BaseApi.Host.TQMS, "/q"));
		assertEquals("http://pls.school.test/p", BaseApi.buildUrl(d, BaseApi.Host.PLS, "/p"));
		assertEquals("http://upload.school.test/u", BaseApi.buildUrl(d, BaseApi.Host.UPLOAD, "/u"));
	}

	@Test
	public void businessHostKeepsAPortItAlreadyNames() {
		Domain d = domain();
		// Because the business host already names a port, no ":80" is added.
		d.setApi_url("http://127.0.0.1:8080");
		assertEquals("http://127.0.0.1:8080/api/login", BaseApi.buildUrl(d, BaseApi.Host.API, "/api/login"));
	}

	@Test
	public void withoutDomainOnlyTheBusinessHostFallsBackToTheConfiguredHost() {
		String saved = AppConfig.backupHost;
		try {
			AppConfig.backupHost = "http://backup.school.test";
			// With a null domain, the API host comes from backupHost and still gets ":80"; the SSO
			// host has no fallback and gives null.
			assertEquals("http://backup.school.test:80/x", BaseApi.buildUrl(null, BaseApi.Host.API, "/x"));
			assertNull(BaseApi.buildUrl(null, BaseApi.Host.SSO, "/x"));
		} finally {
			AppConfig.backupHost = saved;
		}
	}

	@Test
	public void onlyABodyWithANonEmptyErrorIsAnErrorAnswer() {
		// Only the first body has a non-empty "error" value; an empty string, a missing key and a
		// body that is not JSON all count as no error.
		assertTrue(BaseApi.isErrorAnswer("{\"error\":{\"code\":\"1089\",\"message\":\"用户名或密码错误\"}}"));
		assertFalse(BaseApi.isErrorAnswer("{\"error\":\"\",\"profile\":{}}"));
		assertFalse(BaseApi.isErrorAnswer("{\"profile\":{\"id\":\"1\"}}"));
		assertFalse(BaseApi.isErrorAnswer("<xml/>"));
	}
}
