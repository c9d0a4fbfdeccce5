#!/bin/sh
# Starts the Deployit CLI (a Jython prompt connected to a running server) from the built classes; run `mvn -B package` first.
# Works from the repository root: conf/cli.conf (cli.username, cli.password) and ext/*.py are relative to it.
cd "$(dirname "$0")" || exit 1
exec java -cp "target/classes:target/lib/*" com.torrotro.deployit.cli.Cli "$@"
