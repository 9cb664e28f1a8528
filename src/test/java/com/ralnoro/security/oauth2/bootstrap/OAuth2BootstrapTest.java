/*
 * Runs the example service as a real Spring Boot application against an in-process logon server on
 * another free port, then checks which client the logon server stored and with what JSON, and
 * which message ids the service logged. The ports and the logon server are static and live for the
 * whole class. Each test runs start, which keeps the running context in the service field so that
 * stopService can close it afterwards; a test that never called start would leave that field null.
 * Waiting is done by polling, because registration runs on its own thread after the service is up.
 */
package com.ralnoro.security.oauth2.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jayway.jsonpath.JsonPath;
import com.ralnoro.example.ExampleService;
import com.ralnoro.example.SasLogon;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.skyscreamer.jsonassert.JSONAssert;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

/**
 * Tests of the bootstrap's jobs, through the example service and the logon server stand-in, started as the README
 * starts them.
 */
public class OAuth2BootstrapTest
{
    private static int servicePort;

    private static String logonUrl;

    private static SasLogon logon;

    private final TestRestTemplate http = new TestRestTemplate();

    @Rule
    public OutputCapture output = new OutputCapture();

    private ConfigurableApplicationContext service;

    @BeforeClass
    public static void startLogon() throws IOException
    {
        // The service port is chosen before the logon server starts, because the logon server is
        // given the service's URL to call back.
        servicePort = freePort();
        int logonPort = freePort();
        logonUrl = "http://localhost:" + logonPort;
        // The logon server accepts admin/s3cret for the client-credentials grant and ct as the
        // Consul token, and calls back only the service id example.
        logon = new SasLogon("port=" + logonPort, "adminId=admin", "adminSecret=s3cret", "consulToken=ct",
            "service.example=http://localhost:" + servicePort);
    }

    @AfterClass
    public static void stopLogon()
    {
        logon.stop();
    }

    @After
    public void stopService()
    {
        service.close();
    }

    @Test
    public void registersWithAdminCredentialsAfterTheOtherWaysAreRefused() throws Exception
    {
        // Client id admin and secret secret are what get registered, while the separate admin
        // settings admin/s3cret are what obtain the token; the wrong Consul token is refused.
        start("admin", "--oauth2.client.client-secret=secret", "--consul.token=wrong", "--oauth2.adminId=admin",
            "--oauth2.adminSecret=s3cret", "--oauth2.client.name=Example", "--oauth2.client.scope=openid,uaa.user",
            "--oauth2.client.authorities=uaa.none", "--oauth2.client.grant-types=client_credentials",
            "--oauth2.client.access-token-validity=60", "--oauth2.client.use-sessions=true",
            "--oauth2.sso.context-path=/app",
            "--oauth2.client.redirect-uri=http://localhost:8080/app/login,http://localhost:8080/other,"
                + "http://localhost:8080");
        // Strict comparison: of the three redirect URIs given, only the one under the /app context
        // path is expected, and autoapprove and use-sessions are expected as strings.
        JSONAssert.assertEquals("{client_id:admin,client_secret:secret,name:Example,scope:[openid,'uaa.user'],"
            + "redirect_uri:['http://localhost:8080/app/login'],resource_ids:[none],authorities:['uaa.none'],"
            + "authorized_grant_types:[client_credentials],access_token_validity:60,autoapprove:'true',"
            + "'use-sessions':'true'}", registered("admin", 10), true);
        // 403 is the logon server's answer to the wrong Consul token; 404 is its answer to a
        // callback for a service id with no service.<id> setting.
        assertTrue(output.toString().contains("REGISTER_TOKEN_HTTP_4XX [403"));
        assertTrue(output.toString().contains("REGISTER_TOKEN_HTTP_4XX [404"));
        // Once registration is done, a token pushed to the register endpoint must not be taken up,
        // so no RECEIVED_TOKEN message appears.
        http.getForEntity(serviceUrl("/oauth/register?token=forged"), String.class);
        assertFalse(output.toString().contains("RECEIVED_TOKEN"));
    }

    @Test
    public void registersWithConsulToken() throws Exception
    {
        // The Consul token matches ct, so that way alone yields a token.
        start("byconsul", "--consul.token=ct", "--logging.level.com.ralnoro.security.oauth2.bootstrap=DEBUG");
        assertNotNull(registered("byconsul", 10));
    }

    @Test
    public void registersByCallbackWhileOtherPathsNeedCredentials() throws Exception
    {
        // The name example matches the logon server's service.example setting, so it calls the
        // service back at /oauth/register with a token.
        start("callback", "--spring.application.name=example",
            "--spring.main.sources=" + OwnRegisterer.class.getName());
        assertNotNull(registered("callback", 10));
        // The root path still demands credentials, whereas the callback to /oauth/register reached
        // the service.
        assertEquals(HttpStatus.UNAUTHORIZED, http.getForEntity(serviceUrl("/"), String.class).getStatusCode());
    }

    @Test
    public void retriesUntilATokenArrives() throws Exception
    {
        // With no admin credentials, no Consul token and no name the logon server can call back,
        // none of the ways yields a token.
        start("retry");
        await(() -> output.toString().contains("NO_ACCESS_TOKEN"), 10);
        assertFalse(logon.clients.containsKey("retry"));

        Thread.sleep(1000);
        http.getForEntity(serviceUrl("/oauth/register?token=unknown"), String.class);
        // A token the logon server never issued is refused there with 401 when the service tries
        // to register with it.
        await(() -> output.toString().contains("HTTP_ERROR [401 UNAUTHORIZED, retry"), 15);

        Thread.sleep(1000);
        HttpHeaders headers = new HttpHeaders();
        headers.add("X-Consul-Token", "ct");
        // A real token is fetched straight from the logon server; with callback=false the
        // serviceId value test plays no part.
        String token = JsonPath.read(http.postForObject(logonUrl + "/SASLogon/oauth/clients/consul?callback=false"
            + "&serviceId=test", new HttpEntity<>("", headers), String.class), "$.access_token");
        http.getForEntity(serviceUrl("/oauth/register?token=" + token), String.class);
        assertNotNull(registered("retry", 25));
    }

    @Test
    public void staysOffUnderItsProfileAndWhenSecurityIsIgnored()
    {
        for (String setting : Arrays.asList("--spring.profiles.active=disable-oauth2", "--security.ignored=/**"))
        {
            // Each context is closed before the next start replaces the field, so no service is
            // left running on the shared port.
            assertTrue(start("off", setting).getBeansOfType(ClientRegisterer.class).isEmpty());
            service.close();
        }
    }

    private ConfigurableApplicationContext start(String clientId, String... settings)
    {
        // Settings every run needs: the port, the logon server as root of the RestTemplate, its
        // token URI and the client id; a test's own settings are appended after these.
        List<String> args = new ArrayList<>(Arrays.asList("--server.port=" + servicePort, "--logon.url=" + logonUrl,
            "--oauth2.client.access-token-uri=" + logonUrl + "/SASLogon/oauth/token",
            "--oauth2.client.client-id=" + clientId));
        args.addAll(Arrays.asList(settings));
        service = SpringApplication.run(ExampleService.class, args.toArray(new String[0]));
        return service;
    }

    /**
     * Returns the stored JSON, or null if the client did not appear within the time, which the
     * callers' assertNotNull turns into a failure.
     */
    private String registered(String clientId, int seconds) throws InterruptedException
    {
        await(() -> logon.clients.containsKey(clientId), seconds);
        return logon.clients.get(clientId);
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        // Checks every 100 ms, so 10 seconds means at most 100 checks; on timeout it returns
        // quietly and leaves the verdict to the caller's assertion.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
    }

    private static String serviceUrl(String path)
    {
        return "http://localhost:" + servicePort + path;
    }

    /**
     * A service's own registerer, which takes the place of the bootstrap's.
     */
    @Configuration
    static class OwnRegisterer
    {
        @Bean
        public ClientRegisterer ownRegisterer(RestTemplate restTemplate)
        {
            // Receives the RestTemplate bean that ExampleService roots at the logon URL.
            return new ClientRegisterer(restTemplate);
        }
    }

    private static int freePort() throws IOException
    {
        // Port 0 has the system pick a free port; the socket is closed on return, so the port is
        // released for the server that binds it next.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
}
