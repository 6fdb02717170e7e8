# Sourced by ./start and ./test: keeps JAVA_HOME when it is a JDK 21 or newer, else takes the newest
# one found under /usr/lib/jvm.
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; then
    for jdk in /usr/lib/jvm/*; do
        if [ -x "$jdk/bin/javac" ] && "$jdk/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; then
            export JAVA_HOME="$jdk"
        fi
    done
fi
[ -n "${JAVA_HOME:-}" ] || { echo "No JDK 21 or newer under /usr/lib/jvm" >&2; exit 1; }
export MAVEN_OPTS="${MAVEN_OPTS:-} --sun-misc-unsafe-memory-access=allow"
