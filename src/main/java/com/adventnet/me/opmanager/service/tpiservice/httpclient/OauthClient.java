/*
 * Builds an OAuth 2.0 client through Builder. When a grant token is set, the constructor exchanges
 * it at the token server; otherwise it takes the token response given to the builder. That
 * response seeds a google-api-client Credential that sends the access token as a Bearer header and
 * refreshes it at the same token server. OauthCredential wraps that Credential to refresh it, read
 * the refresh token and serialize its tokens as Base64 text. Failures become TPIException, with
 * the HTTP status code when the token server answered with an error.
 */
package com.adventnet.me.opmanager.service.tpiservice.httpclient;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * An OAuth 2.0 client of one token server: it exchanges a grant token, or starts from a given
 * token response, and keeps the credential that signs and refreshes its requests.
 */
public class OauthClient {

    /**
     * The response of the exchange, or the builder's response when no grant token was set.
     */
    private final TokenResponse tokenResponse;
    private final OauthCredential credential;

    private OauthClient(Builder builder) throws TPIException {
        // Client id and secret are sent as request parameters, both in the exchange and in later
        // refreshes through the credential.
        ClientParametersAuthentication clientAuthentication = new ClientParametersAuthentication(builder.clientId, builder.clientSecret);
        TokenResponse response = builder.tokenResponse;
        // A grant token takes precedence: a token response set on the builder is then ignored.
        if (builder.grantToken != null) {
            try {
                response = new AuthorizationCodeTokenRequest(builder.httpTransport, GsonFactory.getDefaultInstance(), new GenericUrl(builder.tokenServerUrl), builder.grantToken)
                        .setRedirectUri(builder.redirectURI)
                        .setScopes(builder.scopes)
                        .setClientAuthentication(clientAuthentication)
                        .execute();
            } catch (TokenResponseException ex) {
                // TokenResponseException means the server answered with an error, so its HTTP
                // status goes into the exception; it is caught before IOException, which it
                // extends.
                throw new TPIException(builder.name + " :: Grant token exchange refused : " + ex.getMessage(), "grant_token_exchange_failed", ex.getStatusCode());
            } catch (IOException ex) {
                // Other I/O failures have no server answer, so errorCode stays 0.
                throw new TPIException(builder.name + " :: Grant token exchange failed : " + ex.getMessage(), "grant_token_exchange_failed");
            }
        }
        this.tokenResponse = response;
        // Built with the same transport, token server and client authentication as the exchange,
        // so refreshes go to the same place.
        Credential googleCredential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                .setTransport(builder.httpTransport)
                .setJsonFactory(GsonFactory.getDefaultInstance())
                .setTokenServerEncodedUrl(builder.tokenServerUrl)
                .setClientAuthentication(clientAuthentication)
                .build();
        // Copies the access token, refresh token and expiry from the response into the credential.
        googleCredential.setFromTokenResponse(response);
        this.credential = new OauthCredential(googleCredential);
    }

    public OauthCredential getCredential() {
        return credential;
    }

    public TokenResponse getTokenResponse() {
        return tokenResponse;
    }

    /**
     * The client's tokens.
     */
    public static class OauthCredential {

        private final Credential credential;

        OauthCredential(Credential credential) {
            this.credential = credential;
        }

        /**
         * null when the token server returned no refresh token.
         */
        public String getRefreshToken() {
            return credential.getRefreshToken();
        }

        /** Asks the token server for a new access token; a refused refresh is a TPIException. */
        public void refreshToken() throws TPIException {
            try {
                // Credential.refreshToken returns false when it has no refresh token to use; that
                // case is made an exception too.
                if (!credential.refreshToken()) {
                    throw new TPIException("Access token could not be refreshed", "token_refresh_failed");
                }
            } catch (TokenResponseException ex) {
                throw new TPIException("Access token refresh refused : " + ex.getMessage(), "token_refresh_failed", ex.getStatusCode());
            } catch (IOException ex) {
                throw new TPIException("Access token refresh failed : " + ex.getMessage(), "token_refresh_failed");
            }
        }

        /** Signs requests with the access token, and refreshes it when the server refuses it. */
        public Credential getHttpRequestInitializer() {
            return credential;
        }

        /** The Base64 of the serialized StoredCredential of these tokens. */
        public String toStoredCredentialString() throws TPIException {
            // The StoredCredential holds the access token, refresh token and expiry time; Java
            // serialization then Base64 makes it storable as text.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new StoredCredential(credential));
            } catch (IOException ex) {
                throw new TPIException("Credential could not be stored : " + ex.getMessage(), "credential_store_failed");
            }
            // Runs after try-with-resources has closed the stream, so every serialized byte has
            // been flushed into the array.
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
    }

    public static class Builder {

        /**
         * Fixed at construction; the remaining values are optional and set through the chain.
         */
        private final String clientId, clientSecret, tokenServerUrl, name;
        private List<String> scopes;
        private HttpTransport httpTransport;
        private String redirectURI, grantToken;
        private TokenResponse tokenResponse;

        /** authorizationServerUrl is where a user grants access; only the token server is called here. */
        public Builder(String clientId, String clientSecret, String tokenServerUrl, String authorizationServerUrl, String name) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.tokenServerUrl = tokenServerUrl;
            this.name = name;
        }

        /** Space-separated scopes. */
        public Builder setScopes(String scopes) {
            // Splits on single spaces, so "a b" gives [a, b], while "a  b" gives [a, "", b].
            this.scopes = Arrays.asList(scopes.split(" "));
            return this;
        }

        public Builder setHTTPClient(HttpTransport httpTransport) {
            this.httpTransport = httpTransport;
            return this;
        }

        public Builder setRedirectURI(String redirectURI) {
            this.redirectURI = redirectURI;
            return this;
        }

        /** A grant token, exchanged for tokens when the client is built. */
        public Builder setGrantToken(String grantToken) {
            this.grantToken = grantToken;
            return this;
        }

        /**
         * Used only when no grant token is set.
         */
        public Builder setTokenRepsonse(TokenResponse tokenResponse) {
            this.tokenResponse = tokenResponse;
            return this;
        }

        public OauthClient build() throws TPIException {
            // The constructor does the exchange, so build may call the token server and throw.
            return new OauthClient(this);
        }
    }
}
