<html lang="${lang}">
<head><title>${model.title} - ${siteName}</title><link rel="stylesheet" href="${stylesheet}"></head>
<body>
<p>${model.description}, by ${model.author}</p>
<@renderComponent component=model.banner/>
<@renderComponent componentPath="footer"/>
</body>
</html>
