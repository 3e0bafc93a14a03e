package com.ixmeto.rtd.enabler;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers one client certificate chain and its key, under one alias, for TLS client
 * authentication.
 */
final class SingleKeyManager implements X509KeyManager {

    private final String alias;
    private final X509Certificate[] chain;
    private final PrivateKey privateKey;

    SingleKeyManager(String alias, X509Certificate[] chain, PrivateKey privateKey) {
        this.alias = alias;
        this.chain = chain;
        this.privateKey = privateKey;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return this.alias.equals(alias) ? chain : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {alias};
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return this.alias.equals(alias) ? privateKey : null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }
}
