#!/bin/sh
# Starts the Deployit server (or its setup, with -setup) from the built classes; run `mvn -B package` first.
# Works from the repository root: conf/, repository/ and importablePackages/ are relative to it.
cd "$(dirname "$0")" || exit 1
exec java -cp "target/classes:target/lib/*" com.torrotro.deployit.DeployitBootstrapper "$@"
