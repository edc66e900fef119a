package jp.co.dranorix.habapp;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Path;

import stubserver.StubServer;

/** Runs the server stand-in (stubs/server) on 127.0.0.1:443 with a fresh data folder during each test. */
public class StubServerRule extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = StubServer.start(443, getDataDir());
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    /** Where the stand-in keeps what the app sent; a seed file put here replaces the stand-in's own. */
    public Path getDataDir() {
        return folder.getRoot().toPath();
    }
}
