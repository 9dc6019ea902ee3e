#!/bin/bash
# Run by Maven (antrun): AAR classes onto the class path, resources apk and R classes via aapt.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target X=target/aar/x FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] && command -v unzip >/dev/null \
  || { echo "aar.sh: needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -s $T/resources.ap_ ] && [ -z "$(find pom.xml aar.sh src/main/AndroidManifest.xml src/main/res -newer $T/resources.ap_)" ] && exit 0
rm -rf $X $T/r && mkdir -p $X $T/r $T/classes $T/test-classes
S=() PKGS=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  kind=$(basename $(dirname $aar)) d=$X/$(basename $(dirname $aar))-$(basename $aar .aar)
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do unzip -qo $j -d $out; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then S+=(-S $d/res); fi
  if [ -s $d/R.txt ]; then PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
mkdir -p $X/app && cp -r src/main/res $X/app/ && cp src/main/AndroidManifest.xml $X/app/
find $X/*/res -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' {} +
aapt d resources $FW | grep -o 'android:attr/[A-Za-z0-9_]*' | cut -d/ -f2 | sort -u > $X/fw-attrs.txt
for a in foregroundServiceType $(grep -rhoE 'android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+"' $X/*/res $X/app/AndroidManifest.xml \
    | grep -oE ':[A-Za-z0-9_]+' | cut -c2- | sort -u | comm -23 - $X/fw-attrs.txt); do
  f=$(grep -rl "android:$a" $X/*/res $X/app/AndroidManifest.xml || true)
  [ -z "$f" ] || sed -i -E "/<(attr|item) name=\"android:$a\"/d; s/[[:space:]]android:$a=\"[^\"]*\"//g" $f
done
aapt package -f -m --auto-add-overlay -M $X/app/AndroidManifest.xml -I $FW -S $X/app/res "${S[@]}" \
  -J $T/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
