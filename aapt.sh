#!/usr/bin/env bash
# Packs manifest, res/ and assets/ into one resource apk for Robolectric, every resource pinned to
# the id that the committed com.meldavo.R gives it.
# Usage: aapt.sh BUILD_DIR
set -euo pipefail
cd "$(dirname "$0")"
out=$1
work=$out/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work"
mkdir -p "$work/gen" "$work/res"
cp -r src/main/res/. "$work/res/"
# aapt pins only ids that values declare, so declare each id that a layout creates.
{
	echo "<resources>"
	grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res | sort -u | sed -E 's|@\+id/(.*)|    <item type="id" name="\1" />|'
	echo "</resources>"
} > "$work/res/values/layout_ids.xml"

pack() {
	aapt package -f -M src/main/AndroidManifest.xml -S "$work/res" -A src/main/assets -I "$framework" "$@"
}

# First pass: what res/ defines.
pack -J "$work/gen" --output-text-symbols "$work" -F "$work/pass1.ap_"

# Pin each defined resource to its id in the committed R.
awk '
	FNR == NR {
		if (match($0, /class [a-z]+ \{/)) { split(substr($0, RSTART, RLENGTH), c, " "); type = c[2] }
		else if (match($0, /int [A-Za-z0-9_]+=0x[0-9a-f]+;/)) { split(substr($0, RSTART + 4, RLENGTH - 5), kv, "="); id[type "/" kv[1]] = kv[2] }
		next
	}
	FNR == 1 { print "<resources>" }
	$1 == "int" && ($2 "/" $3) in id {
		name = $3
		printf "    <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", $2, name, id[$2 "/" $3]
	}
	END { print "</resources>" }
' src/main/java/com/meldavo/R.java "$work/R.txt" > "$work/res/values/public.xml"

# Second pass: the resource apk with the pinned ids.
pack -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.meldavo
PROPS
