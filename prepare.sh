#!/bin/bash
# Build step run by Maven (generate-sources): turns the AAR libraries into what kotlinc, javac and
# Robolectric read. Their classes go into target/classes, their resources and ours through aapt
# into R.java and target/resources.ap_, and the synthetic-views compiler plugin is relocated to
# the unshaded compiler that kotlin-maven-plugin runs.
set -e
T=target W=target/aar-work PKG=$1
rm -rf $W && mkdir -p $W/ids/values $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
jarjar() { java -cp "$(echo $T/tools/*.jar | tr ' ' :)" org.pantsbuild.jarjar.Main process "$@"; }
echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > $W/kae.rules
jarjar $W/kae.rules $T/tools/kotlin-android-extensions-*.jar $T/kae.jar
# ratingdialog and picasso were built on the old support library
cat > $W/support.rules <<RULES
rule android.support.v7.app.AppCompatDialog androidx.appcompat.app.AppCompatDialog
rule android.support.v4.content.ContextCompat androidx.core.content.ContextCompat
rule android.support.v4.graphics.drawable.DrawableCompat androidx.core.graphics.drawable.DrawableCompat
rule android.support.media.ExifInterface androidx.exifinterface.media.ExifInterface
RULES
res=() pkgs=() ids=()
for aar in $T/aars/*.aar; do
  d=$W/$(basename $aar .aar)
  unzip -q -o $aar -d $d
  case $aar in *ratingdialog*|*picasso*) jarjar $W/support.rules $d/classes.jar $d/moved.jar && mv $d/moved.jar $d/classes.jar;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $T/classes; done
  [ -d $d/res ] || continue
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  res+=(-S $d/res)
  # what aapt 10 cannot read: <id> elements, format= on android: attrs in declare-styleable
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  [ -f $d/R.txt ] && ids+=($(awk '$2 == "id" {print $3}' $d/R.txt))
done
{ echo '<resources>'; printf '<item type="id" name="%s"/>\n' $(printf '%s\n' "${ids[@]}" | sort -u); echo '</resources>'; } > $W/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $W/ids \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
PROPS
