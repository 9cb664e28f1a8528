/*
 * Registers this service as an OAuth2 client with the authorization server, first obtaining a
 * bearer token and then deleting and re-posting the client record. bootstrap tries three token
 * sources in order, each only while accessTokenValue is still null: a consul-token request whose
 * JSON reply holds the token, a callback request whose token arrives later on another thread
 * through setAccessTokenValue, and a client-credentials grant with the admin id and secret.
 * removeClient and registerClient both derive the clients endpoint from the configured token URI
 * and send the held token. The token is cleared at the end of every attempt, while
 * callbackRequested stays set until a registration succeeds, so a callback token delivered after
 * an attempt ends is used by the next one.
 */
package com.ralnoro.security.oauth2.bootstrap;

import com.jayway.jsonpath.JsonPath;
import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.service.bootstrap.support.BootstrapConfigurer;
import com.ralnoro.commons.service.bootstrap.support.ServiceBootstrapper;
import com.ralnoro.security.oauth2.client.ClientProperties;
import com.ralnoro.security.oauth2.sso.SsoProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.UnauthorizedClientException;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Bootstraps the OAuth2 server with the service's client information.
 * <p>
 * An access token for the registration is obtained by the first of these approaches that succeeds:
 * <ol>
 * <li>Consul token - If a consul token is configured, request an access token with it.
 * <li>Service callback - If a discovery client is available, request a callback; the token is then passed in through
 * {@link #setAccessTokenValue(String)}.
 * <li>Credentials - If both an admin id and an admin secret are configured, obtain an access token with them.
 * </ol>
 */
@BootstrapConfigurer(mode = BootstrapConfigurer.ProviderMode.DEFAULT)
public class ClientRegisterer implements ServiceBootstrapper
{
    private static final Logger logger = LoggerFactory.getLogger(ClientRegisterer.class);

    /**
     * Optional; when no discovery client bean exists this stays null and the callback approach is
     * skipped.
     */
    private DiscoveryClient discoveryClient;

    /**
     * Only its token URI and client id are read here; the URI is the base for the clients endpoint
     * and the target of the admin token request.
     */
    private ClientCredentialsResourceDetails clientDetails;

    /**
     * Performs the client-credentials grant in obtainTokenUsingCredentials.
     */
    private ClientCredentialsAccessTokenProvider accessTokenProvider;

    /**
     * Supplies the context path that every registered redirect URI must fall under.
     */
    private SsoProperties ssoProperties;

    /**
     * Source of the registered client's id, secret, scopes, authorities, grant types and optional
     * settings; its id is also the one deleted before registration.
     */
    private ClientProperties clientProperties;

    /**
     * Optional; the consul-token approach runs only when this is present and its token is
     * non-empty.
     */
    private ConsulConfig consulConfig;

    /**
     * Used for every HTTP call here: token requests, client delete and client create.
     */
    private final RestTemplate restTemplate;

    /**
     * Defaults to empty when the property is unset; the credentials approach runs only when both
     * id and secret are non-empty.
     */
    @Value("${oauth2.adminId:}")
    private String adminId;

    @Value("${oauth2.adminSecret:}")
    private String adminSecret;

    /**
     * Cleared in bootstrap's finally block, so each attempt starts without a token unless the
     * filter sets one after the previous attempt ends.
     */
    private volatile String accessTokenValue; // may be changed by callback in a separate request thread

    /**
     * Read by the filter to decide whether to accept a token; reset only after a successful
     * registration, so it stays true across failed attempts.
     */
    private volatile boolean callbackRequested = false; // from the callback request until the registration

    /**
     * Set true after a successful registration; bootstrap never sets it back to false.
     */
    private boolean initialized = false;

    public ClientRegisterer(RestTemplate restTemplate)
    {
        this.restTemplate = restTemplate;
    }

    @Autowired(required = false)
    public void setDiscoveryClient(DiscoveryClient discoveryClient)
    {
        this.discoveryClient = discoveryClient;
    }

    @Autowired
    public void setClientCredentialsResourceDetails(ClientCredentialsResourceDetails clientDetails)
    {
        this.clientDetails = clientDetails;
    }

    @Autowired
    public void setClientCredentialsAccessTokenProvider(ClientCredentialsAccessTokenProvider accessTokenProvider)
    {
        this.accessTokenProvider = accessTokenProvider;
    }

    @Autowired
    public void setSsoProperties(SsoProperties ssoProperties)
    {
        this.ssoProperties = ssoProperties;
    }

    @Autowired
    public void setClientProperties(ClientProperties clientProperties)
    {
        this.clientProperties = clientProperties;
    }

    @Autowired(required = false)
    public void setConsulConfig(ConsulConfig consulConfig)
    {
        this.consulConfig = consulConfig;
    }

    public void setAdminId(String adminId)
    {
        this.adminId = adminId;
    }

    public void setAdminSecret(String adminSecret)
    {
        this.adminSecret = adminSecret;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    /**
     * Registers the client with the OAuth2 server.
     */
    @Override
    @Retryable(maxAttempts = Integer.MAX_VALUE,
                backoff = @Backoff(delay = 10000, multiplier = 2, maxDelay = 30000))
    public void bootstrap()
    {
        // With Spring Retry active, each exception rethrown below leads to another call after 10
        // s, then 20 s, then 30 s every time after (doubling capped at 30 s), with no practical
        // limit on attempts.
        try
        {
            // Obtain a token via consul when a consul token is configured.
            //
            if (accessTokenValue == null && consulConfig != null && !StringUtils.isEmpty(consulConfig.getToken()))
            {
                // Return value is ignored; on success the reply's token is stored in
                // accessTokenValue, while a handled 4xx leaves it null so the next approach is
                // tried.
                obtainTokenViaConsul(false, clientProperties.getClientId());
            }

            // Request a callback carrying the token when a local service instance is known.
            //
            if (accessTokenValue == null && discoveryClient != null)
            {
                // The flag is set before the request so the filter accepts a token the server
                // posts back while the request is still in progress.
                ServiceInstance serviceInstance = discoveryClient.getLocalServiceInstance();
                callbackRequested = true;
                // No token comes back in this reply, so accessTokenValue normally stays null here
                // and the credentials step or the failure below follows unless the callback token
                // has already arrived.
                obtainTokenViaConsul(true, serviceInstance.getServiceId());
            }

            // Otherwise use the admin credentials, if they've been supplied.
            //
            if (accessTokenValue == null && !StringUtils.isEmpty(adminId) && !StringUtils.isEmpty(adminSecret))
            {
                // Failures from the token provider reach the generic handler below, which logs and
                // rethrows them.
                obtainTokenUsingCredentials(adminId, adminSecret);
            }

            // If we've exhausted all possible ways to get an access token then the bootstrap is deemed to have
            // failed.
            //
            if (accessTokenValue == null)
            {
                // Caught by the dedicated handler below, which logs it and rethrows so the call
                // can be retried.
                throw new UnauthorizedClientException("No access token to perform client registration");
            }

            // Deleting first means the POST that follows starts from no existing record for this
            // client id, so the current properties replace any earlier registration.
            removeClient();
            registerClient();
            initialized = true;
            // Cleared only here, so after a failure the filter keeps accepting a callback token
            // for the next attempt.
            callbackRequested = false;
        } catch (HttpClientErrorException | HttpServerErrorException e)
        {
            logger.debug(e.getResponseBodyAsString());
            logger.warn(LogMessages.HTTP_ERROR, e.getStatusCode(), clientDetails.getClientId(), e.getMessage());
            throw e;
        } catch (UnauthorizedClientException e)
        {
            logger.error(LogMessages.NO_ACCESS_TOKEN);
            throw e;
        } catch (Exception e)
        {
            logger.error(LogMessages.OTHER_ERROR, clientDetails.getClientId(), e.getMessage());
            throw e;
        } finally
        {
            // Runs on success and failure alike, dropping the token fetched or used in this
            // attempt; a token the filter sets after this point survives into the next attempt.
            accessTokenValue = null;
        }
    }

    /**
     * Deletes the client at the clients endpoint, derived by replacing the first /token in the
     * token URI, e.g. a URI ending /oauth/token gives .../oauth/clients/{client_id}.
     */
    protected void removeClient()
    {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Bearer " + accessTokenValue);
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        String url = clientDetails.getAccessTokenUri().replaceFirst("/token", "/clients");
        String clientId = clientProperties.getClientId();
        try
        {
            // The client id is passed as a URI variable, so RestTemplate encodes it into the path.
            ResponseEntity<String> response = restTemplate.exchange(url + "/{client_id}", HttpMethod.DELETE,
                new HttpEntity<>("", headers), String.class, clientId);
            logger.debug("Received status {} deleting existing client {} from server", response.getStatusCode(),
                clientId);
        } catch (HttpClientErrorException e)
        {
            // A 404 means there is nothing to delete and is not an error; every other client error
            // is rethrown to bootstrap.
            if (e.getStatusCode() == HttpStatus.NOT_FOUND)
            {
                logger.debug("OAuth client {} not registered with server", clientId);
            } else
            {
                throw e;
            }
        }
    }

    /**
     * Builds the client record as JSON and POSTs it to the same clients endpoint removeClient
     * uses; bootstrap only calls this once accessTokenValue is set.
     */
    protected void registerClient()
    {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (accessTokenValue != null)
        {
            headers.add("Authorization", "Bearer " + accessTokenValue);
        }
        String url = clientDetails.getAccessTokenUri().replaceFirst("/token", "/clients");

        JSONObject json = new JSONObject();
        // Any JSONException while filling the object is wrapped as IllegalStateException.
        try
        {
            json.put("client_id", clientProperties.getClientId());
            json.put("client_secret", clientProperties.getClientSecret());
            json.put("redirect_uri", listToJsonArray(getRedirectUri()));
            json.put("scope", listToJsonArray(clientProperties.getScope()));
            // resource_ids is always the single value none, and autoapprove below is sent as the
            // string true.
            json.put("resource_ids", new JSONArray(Arrays.asList("none")));
            json.put("authorities", listToJsonArray(clientProperties.getAuthorities()));
            json.put("authorized_grant_types", listToJsonArray(clientProperties.getGrantTypes()));
            json.put("autoapprove", "true");
            // Optional fields: name only when non-empty, access_token_validity only when positive
            // (a validity of 0 omits it), use-sessions only when enabled.
            if (!StringUtils.isEmpty(clientProperties.getName()))
            {
                json.put("name", clientProperties.getName());
            }
            if (clientProperties.getAccessTokenValidity() > 0)
            {
                json.put("access_token_validity", clientProperties.getAccessTokenValidity());
            }
            if (clientProperties.isUseSessions())
            {
                json.put("use-sessions", "true");
            }
        } catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }

        // Logs a masked copy, so the secret stays out of the log while the request body still
        // carries it.
        if (logger.isDebugEnabled())
        {
            logger.debug("Making POST request to {} with content: {}", url, maskClientSecret(json).toString());
        }

        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST,
            new HttpEntity<>(json.toString(), headers), String.class);

        logger.debug("Received status code {} with body: {}", response.getStatusCode(), response.getBody());
        logger.info(LogMessages.REGISTERED_CLIENT, clientDetails.getClientId());
    }

    public String getAccessTokenValue()
    {
        return accessTokenValue;
    }

    public void setAccessTokenValue(String accessTokenValue)
    {
        this.accessTokenValue = accessTokenValue;
    }

    public boolean isCallbackRequested()
    {
        return callbackRequested;
    }

    /**
     * Keeps configured redirect URIs whose path starts with the SSO context path plus a slash,
     * e.g. context path /app keeps a URI with path /app/cb and drops one with path /other/cb with
     * an error log; when none survive, or none are configured, the list falls back to /app/ alone.
     */
    private List<String> getRedirectUri()
    {
        // The trailing slash stops a path such as /application/cb from matching context path /app.
        String contextPath = ssoProperties.getContextPath() + "/";
        List<String> redirectUri = new ArrayList<>();

        if (clientProperties.getRedirectUri() != null)
        {
            for (String uri : clientProperties.getRedirectUri())
            {
                // Only the path is compared; scheme and host are not checked.
                String path = UriComponentsBuilder.fromUriString(uri).build()
                    .getPath();
                if (path != null && path.startsWith(contextPath))
                {
                    redirectUri.add(uri);
                    logger.debug("Using redirect URI '{}'", uri);
                } else
                {
                    logger.error("Invalid redirect URI '{}'; does not contain the context path '{}'", uri, contextPath);
                }
            }
        }

        if (redirectUri.isEmpty())
        {
            redirectUri.add(contextPath);
            logger.debug("Defaulting redirect URI to '{}'", contextPath);
        }

        return redirectUri;
    }

    /**
     * Without callback it sends the consul token and reads access_token from the JSON reply; with
     * callback it sends no consul token and ignores the reply, the token arriving later through
     * the filter. Returns the current accessTokenValue, which both callers ignore.
     */
    private String obtainTokenViaConsul(boolean callback, String serviceId)
    {
        try
        {
            HttpHeaders headers = new HttpHeaders();
            if (!callback)
            {
                headers.add("X-Consul-Token", consulConfig.getToken());
            }

            ResponseEntity<String> response = restTemplate.exchange(
                "/SASLogon/oauth/clients/consul?callback={callback}&serviceId={serviceId}", HttpMethod.POST,
                new HttpEntity<>("", headers), String.class, callback, serviceId);
            if (logger.isDebugEnabled())
            {
                logger.debug("Request for access token {}to register service {} returned {} status",
                    callback ? "via callback " : "", serviceId, response.getStatusCode());
            }

            if (!callback)
            {
                // JsonPath throws if the reply lacks access_token; that exception is not caught
                // here and reaches bootstrap's generic handler.
                accessTokenValue = JsonPath.read(response.getBody(), "$.access_token");
            }
        } catch (HttpStatusCodeException e)
        {
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE
                || (e.getStatusCode() == HttpStatus.NOT_FOUND
                    && e.getResponseHeaders().getFirst("SAS-Service-Response-Flag") == null))
            {
                // Fail at a runtime level if we get a 503 or 404 without the SAS-Service-Response-Flag header set as
                // that indicates that we've obtained a container-emitted response.
                //
                throw e;
            } else
            {
                // Any other status is treated as a refusal: it is logged and swallowed, leaving
                // accessTokenValue unchanged so bootstrap moves on to the next approach.
                logger.warn(LogMessages.REGISTER_TOKEN_HTTP_4XX, e.getStatusCode(), e.getMessage());
                logger.debug(e.getResponseBodyAsString());
            }
        }

        return accessTokenValue;
    }

    /**
     * Client-credentials grant with the admin id and secret against the same token URI as the
     * service's own client; failures from the provider propagate to bootstrap.
     */
    private String obtainTokenUsingCredentials(String clientId, String clientSecret)
    {
        ClientCredentialsResourceDetails details = new ClientCredentialsResourceDetails();
        details.setClientId(clientId);
        details.setClientSecret(clientSecret);
        details.setAccessTokenUri(clientDetails.getAccessTokenUri());

        OAuth2AccessToken accessToken = accessTokenProvider.obtainAccessToken(details, new DefaultAccessTokenRequest());
        accessTokenValue = accessToken.getValue();

        logger.debug("Obtained access token using {} credentials from environment", clientId);
        return accessTokenValue;
    }

    /**
     * Round-trips through toString to get a separate object, so masking never touches the JSON
     * that is POSTed; the secret is replaced only when the key is present.
     */
    private JSONObject maskClientSecret(JSONObject clientDetails)
    {
        try
        {
            JSONObject obj = new JSONObject(clientDetails.toString());
            String clientSecretKey = "client_secret";
            if (obj.opt(clientSecretKey) != null)
            {
                obj.put(clientSecretKey, "******");
            }
            return obj;
        } catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Expects a non-null list; element order is kept in the array.
     */
    private JSONArray listToJsonArray(List<String> list)
    {
        JSONArray jsonArray = new JSONArray();
        for (String s : list)
        {
            jsonArray.put(s);
        }
        return jsonArray;
    }
}
