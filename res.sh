#!/usr/bin/env bash
# Run by Maven (generate-resources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, links their resources with the app's into target/res.apk (Robolectric's resource
# apk) and compiles the AndroidX R classes that aapt writes. R.java stays the app's own R.
set -e
cd target
res=() pkgs=
for a in $(find aar -name '*.aar' | sort); do
  d=x/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$a")
  case $a in
    */androidx/test/*) out=test-classes ;;
    *) out=classes
       if [ -d "$d/res" ]; then
         res+=(-S "$d/res")
         pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
       fi ;;
  esac
  mkdir -p $out
  if [ -f "$d/classes.jar" ]; then (cd $out && jar xf "../$d/classes.jar"); fi
done
# This aapt reads ids only in the form <item type="id" .../>.
sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/' x/*/res/values/values.xml
rm -rf gen && mkdir gen
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk -m -J gen --extra-packages "${pkgs#:}"
rm gen/com/daltavex/tuning/R.java
javac -nowarn -d classes $(find gen -name R.java)
