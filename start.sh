#!/usr/bin/env bash
# Builds the jar, takes Tomcat 7.0.59 and the AspectJ weaver into target/, and starts Tomcat in the
# foreground with this project's StandardClassLoader. Aspect jars: $INSIGHT_BASE/collection-plugins.
# Further -D options are passed on to java. Stop with Ctrl-C.
set -e
cd "$(dirname "$0")"
D=org.apache.maven.plugins:maven-dependency-plugin:3.11.0
mvn -B -q -DskipTests package $D:copy -Dartifact=org.aspectj:aspectjweaver:1.9.27 -DoutputDirectory=target
T=target/apache-tomcat-7.0.59
[ -d $T ] || mvn -B -q $D:unpack -Dartifact=org.apache.tomcat:tomcat:7.0.59:zip -DoutputDirectory=target
exec java -cp target/insight-tcserver-1.0.jar:target/aspectjweaver-1.9.27.jar:$T/bin/bootstrap.jar:$T/bin/tomcat-juli.jar \
  -Dcatalina.home=$T -Dcatalina.base=$T -Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager \
  -Djava.util.logging.config.file=$T/conf/logging.properties ${INSIGHT_BASE:+-Dinsight.base="$INSIGHT_BASE"} \
  "$@" org.apache.catalina.startup.Bootstrap start
