# Stands in for Google News RSS search, GET /rss/search?q=...&hl=...&gl=...&ceid=..., as called by
# src/main/java/app/velletra/Team.kt (fetchNews) and read by engine/NewsParse.kt.
#
# Usage: python3 stubs/news.py --port 0
#   prints "listening on PORT"; the app's news URL becomes http://127.0.0.1:PORT/rss/search
#
# Headlines come from news.json beside this file (made up). q is read like Google reads it:
# "quoted phrases" and bare words must all appear in an item's title, description or source
# (any of them when the query holds OR), -word excludes, when:7d / when:12h keeps only items that
# recent; other operators (site:, ...) are dropped. hl is echoed as the channel language.
# Answers RSS 2.0, newest first: <item><title>Headline - Source</title><link/><guid/>
# <pubDate>RFC 1123, GMT</pubDate><description/><source url="...">Source</source></item>.
# No q at all: 400.
import datetime
import email.utils
import json
import os
import re
import urllib.parse
from xml.sax.saxutils import escape, quoteattr

import serve

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "news.json")


def parse_query(q):
    words = re.sub(r'"[^"]*"', " ", q).split()
    wanted = [p.strip() for p in re.findall(r'"([^"]*)"', q) if p.strip()]
    unwanted, any_of, max_hours = [], False, None
    for w in words:
        if w.upper() == "OR" or w == "|":
            any_of = True
        elif w.upper() == "AND":
            continue
        elif ":" in w:
            op, val = w.split(":", 1)
            m = re.fullmatch(r"(\d+)([hd])", val.lower())
            if op.lower() == "when" and m:
                max_hours = int(m.group(1)) * (24 if m.group(2) == "d" else 1)
        elif w.startswith("-") and len(w) > 1:
            unwanted.append(w[1:])
        else:
            wanted.append(w)
    return wanted, unwanted, any_of, max_hours


def has(text, term):
    return re.search(r"(?<!\w)%s(?!\w)" % re.escape(term.lower()), text) is not None


def search(q):
    wanted, unwanted, any_of, max_hours = parse_query(q)
    with open(DATA, encoding="utf-8") as f:
        items = json.load(f)
    found = []
    for it in items:
        text = " ".join((it["title"], it.get("description", ""), it["source"])).lower()
        hit = (any if any_of else all)(has(text, t) for t in wanted) if wanted else True
        if hit and not any(has(text, t) for t in unwanted) and (max_hours is None or it["hours_ago"] <= max_hours):
            found.append(it)
    return sorted(found, key=lambda it: it["hours_ago"])


def rss(q, hl, items, now):
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<rss version="2.0"><channel>',
           "<title>%s - Google News</title>" % escape(q),
           "<link>https://example.com/search?q=%s</link>" % escape(urllib.parse.quote(q)),
           "<language>%s</language>" % escape(hl),
           "<description>Google News</description>"]
    for it in items:
        slug = re.sub(r"[^a-z0-9]+", "-", it["title"].lower())[:60].strip("-")
        link = "https://example.com/news/" + slug
        when = now - datetime.timedelta(hours=it["hours_ago"])
        out += ["<item>",
                "<title>%s</title>" % escape("%s - %s" % (it["title"], it["source"])),
                "<link>%s</link>" % escape(link),
                '<guid isPermaLink="false">%s</guid>' % slug,
                "<pubDate>%s</pubDate>" % email.utils.format_datetime(when, usegmt=True),
                "<description>%s</description>" % escape(it.get("description", "")),
                "<source url=%s>%s</source>" % (quoteattr("https://example.com/" + re.sub(r"\W+", "-", it["source"].lower())), escape(it["source"])),
                "</item>"]
    out.append("</channel></rss>")
    return "\n".join(out)


class Handler(serve.Handler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != "/rss/search":
            return self.send(404, "Not found\n", "text/plain; charset=utf-8")
        params = urllib.parse.parse_qs(url.query)
        if "q" not in params:
            return self.send(400, "Missing q\n", "text/plain; charset=utf-8")
        q, hl = params["q"][0], params.get("hl", ["en-US"])[0]
        now = datetime.datetime.now(datetime.timezone.utc).replace(microsecond=0)
        self.send(200, rss(q, hl, search(q), now), "application/rss+xml; charset=utf-8")


if __name__ == "__main__":
    a = serve.args("Stand-in for Google News RSS search")
    serve.run(Handler, a.port)
