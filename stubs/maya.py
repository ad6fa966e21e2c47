# Stands in for the "Maya" bridge on the owner's computer, as called by
# src/main/java/app/velletra/Maya.kt (health() and ask(); Agents.ask goes there when brain is 1).
#
# Usage: python3 stubs/maya.py --port 0 --token TOKEN
#   prints "listening on PORT"; the app's Maya URL setting becomes http://127.0.0.1:PORT
#
# GET  /health  200 {"ok": true}. Maya.health() sends no token, so no header is accepted;
#               a header with any other token than --token gets 401.
# POST /ask     Authorization: Bearer TOKEN, else 401. Body {question, snapshot, history} as Maya.ask
#               sends it. Answers {reply, actions}, worked out from the snapshot:
#               - tags (categories) and shops named in the question get their spending per salary
#                 period from snapshot.txns (history is accepted and not needed);
#                 nothing named: this period's total against the limit and the top tags;
#               - a shop and one tag named: "tag" actions for that shop's untagged payments;
#               - "limit"/"budget"/"save": a "monthly_limit" action at the average spend of the past
#                 periods; "daily"/"cap": a "daily_cap" action at the average spend per day.
#               Actions carry id, kind, label, why and the fields Maya.apply reads.
#               Bad JSON or no question: 400 {"error": "..."}.
import re
import time

import serve


def inr(x):
    """12345.6 -> ₹12,346 with Indian grouping (₹1,23,456)."""
    s = str(abs(int(round(x))))
    head, tail = s[:-3], s[-3:]
    groups = []
    while len(head) > 2:
        groups.insert(0, head[-2:])
        head = head[:-2]
    return ("-" if x < 0 else "") + "₹" + ",".join(([head] if head else []) + groups + [tail])


def shop_key(merchant):
    """First word of the shop name, lower case: "SWIGGY INSTAMART BLR" -> "swiggy"."""
    w = re.findall(r"[a-z0-9]+", merchant.lower())
    return w[0] if w else ""


def in_period(t, p):
    return p["start"] <= t.get("time", 0) < p["end"]


def answer(question, snap):
    txns = [t for t in snap.get("txns") or [] if isinstance(t, dict)]
    periods = [p for p in snap.get("periods") or [] if "start" in p and "end" in p]
    settings = snap.get("settings") or {}
    tag_list = list(snap.get("tags") or [])
    tags = tag_list + sorted({t["tag"] for t in txns if t.get("tag") and t["tag"] not in tag_list})
    shops = {}
    for t in txns:
        if shop_key(t.get("merchant", "")):
            shops.setdefault(shop_key(t["merchant"]), t["merchant"])

    low = question.lower()
    ws = set(re.findall(r"[a-z0-9]+", low))
    cats = [g for g in tags if re.search(r"\b%s\b" % re.escape(g.lower()), low)]
    keys = [k for k in shops if len(k) >= 3 and k in ws]

    def spent(match, p):
        rows = [t for t in txns if t.get("spend") and in_period(t, p) and match(t)]
        return sum(t.get("amount", 0) for t in rows), len(rows)

    lines = []
    subjects = [(g, lambda t, g=g: t.get("tag") == g) for g in cats] + \
               [(shops[k], lambda t, k=k: shop_key(t.get("merchant", "")) == k) for k in keys]
    for name, match in subjects:
        parts = []
        for p in periods:
            total, n = spent(match, p)
            parts.append("%s in %d payment%s in %s" % (inr(total), n, "" if n == 1 else "s", p.get("label"))
                         if n else "nothing in %s" % p.get("label"))
        lines.append("%s: %s." % (name, ", ".join(parts)))
    if not subjects and periods:
        p = periods[0]
        total, n = spent(lambda t: True, p)
        by_tag = {}
        for t in txns:
            if t.get("spend") and in_period(t, p):
                by_tag[t.get("tag") or "Untagged"] = by_tag.get(t.get("tag") or "Untagged", 0) + t.get("amount", 0)
        top = sorted(by_tag.items(), key=lambda kv: -kv[1])[:3]
        lines.append("%s so far: %s in %d payments against a monthly limit of %s." %
                     (p.get("label"), inr(total), n, inr(settings.get("monthLimit", 0))))
        if top:
            lines.append("Biggest tags: %s." % ", ".join("%s %s" % (g, inr(v)) for g, v in top))

    actions = []
    stamp = int(time.time() * 1000)
    if keys and len(cats) == 1 and cats[0] in tag_list:
        for t in txns:
            if t.get("tag") is None and shop_key(t.get("merchant", "")) in keys and len(actions) < 5:
                actions.append({"id": t["id"], "kind": "tag", "tag": cats[0],
                                "label": "Tag %s %s as %s" % (t["merchant"], inr(t.get("amount", 0)), cats[0]),
                                "why": "You asked about %s and %s." % (t["merchant"], cats[0])})
    past = [p for p in periods[1:] if spent(lambda t: True, p)[1]] or periods[:1]
    if past and ws & {"limit", "budget", "save", "cap", "daily"}:
        net = [spent(lambda t: True, p)[0] - sum(t.get("amount", 0) for t in txns if t.get("refund") and in_period(t, p))
               for p in past]
        days = sum(max(1, (p["end"] - p["start"]) // 86_400_000) for p in past)
        labels = ", ".join(p.get("label", "") for p in past)
        if ws & {"daily", "cap"}:
            amount = round(sum(net) / days / 10) * 10
            if amount > 0:
                actions.append({"id": "m%d%d" % (stamp, len(actions)), "kind": "daily_cap", "amount": amount,
                                "label": "Set daily cap to %s" % inr(amount), "why": "Average spent per day in %s." % labels})
        else:
            amount = round(sum(net) / len(net) / 100) * 100
            if amount >= 1:
                actions.append({"id": "m%d%d" % (stamp, len(actions)), "kind": "monthly_limit", "amount": amount,
                                "label": "Set monthly limit to %s" % inr(amount), "why": "Average net spend in %s." % labels})
    return {"reply": " ".join(lines) or "I found nothing in your data to answer that.", "actions": actions}


class Handler(serve.Handler):
    def do_GET(self):
        if self.path.split("?")[0] != "/health":
            return self.send(404, {"error": "not found"})
        if self.headers.get("Authorization") is not None and self.bearer() != TOKEN:
            return self.send(401, {"error": "bad token"})
        self.send(200, {"ok": True})

    def do_POST(self):
        if self.path.split("?")[0] != "/ask":
            return self.send(404, {"error": "not found"})
        if self.bearer() != TOKEN:
            return self.send(401, {"error": "bad token"})
        body = self.body_json()
        if not isinstance(body, dict) or not isinstance(body.get("question"), str) or not body["question"].strip():
            return self.send(400, {"error": "Send JSON with a question."})
        snap = body.get("snapshot") if isinstance(body.get("snapshot"), dict) else {}
        self.send(200, answer(body["question"], snap))


if __name__ == "__main__":
    a = serve.args("Stand-in for the Maya bridge", ("--token", "the paired token"))
    TOKEN = a.token
    serve.run(Handler, a.port)
