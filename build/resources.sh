#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that Maven listed in
# target/aars.txt (main) and target/aars-test.txt (test only), packages src/main/res with every
# AAR's res through Debian's aapt into target/app.ap_, writes R.java for the library packages and
# points Robolectric at the manifest and the .ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/public-res $T/generated-sources/r
mkdir -p $T/aar $T/public-res/values $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

unpack() { # aar, classes dir
  local dir=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  echo "$dir"
}

res_dirs=() packages=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  dir=$(unpack "$aar" $T/classes)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ "$pkg" != androidx.fragment ] && packages+=("$pkg")
  [ -d "$dir/res" ] || continue
  # aapt1 reads only AAPT1-era resources: rewrite the three AAPT2 forms it rejects.
  find "$dir/res" -name '*.xml' -exec perl -pi -e '
    s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
    s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g;
    s#<attr format="[^"]*" (name="android:)#<attr $1#g;
    s#"\@id/#"\@+id/#g;' {} +
  res_dirs+=(-S "$dir/res")
done
for aar in $(tr ':' ' ' < $T/aars-test.txt); do
  grep -q "$aar" $T/aars.txt || unpack "$aar" $T/test-classes > /dev/null
done

# Each resource keeps the id that the committed R.java files give it, but for type 0x01, which aapt1
# gives to attr: attrs keep their entry under type 0x01, and the committed anim ids of 0x01 go.
committed() {
  awk '/static final class/ { type = $5 } /public static int [A-Za-z_0-9]+ = [0-9]+;/ {
    gsub(";", ""); print type, $4, $6 }' src/main/java/cz/prisatec/app/R.java src/main/java/androidx/fragment/R.java
}
pinned() {
  committed | while read -r type name id; do
    if [ "$type" = attr ]; then echo "$type $name $((0x7f010000 | id & 0xffff))"
    elif [ "$type" != styleable ] && [ $((id >> 16)) -ne $((0x7f01)) ]; then echo "$type $name $id"; fi
  done
}
aapt_package() {
  aapt package -f -I $FW -M src/main/AndroidManifest.xml -S $T/public-res -S src/main/res "${res_dirs[@]}" \
    --auto-add-overlay "$@"
}
echo '<resources/>' > $T/public-res/values/public.xml
aapt_package -m -J $T/aar --output-text-symbols $T -F $T/aar/probe.ap_ > /dev/null
{
  echo '<resources>'
  pinned | while read -r type name id; do
    grep -q "^int $type $name " $T/R.txt || continue
    [ "$type" = style ] && name=${name//_/.}   # R.java writes a style's dots as underscores
    printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$name" "$id"
    if [ "$type" = id ]; then echo "  <item type=\"id\" name=\"$name\"/>"; fi   # aapt1 needs more than @+id
  done
  echo '</resources>'
} > $T/public-res/values/public.xml

IFS=:; aapt_package -m -J $T/generated-sources/r --output-text-symbols $T -F $T/app.ap_ \
  --extra-packages "${packages[*]}"; unset IFS
rm -f $T/generated-sources/r/cz/prisatec/app/R.java $T/generated-sources/r/androidx/fragment/R.java

# Check: every pinned id is the one the committed R.java holds.
pinned | while read -r type name id; do
  got=$(awk -v t="$type" -v n="$name" '$2 == t && $3 == n { print $4 }' $T/R.txt)
  [ -z "$got" ] || [ $((got)) -eq "$id" ] || { echo "id of $type/$name is $got, R.java has $id" >&2; exit 1; }
done

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=cz.prisatec.app
EOF
